package org.chromium.chrome.browser.omnibox;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Specialization of {@link AutocompleteInput.AutocompleteWatcher} which presumes its content is an
 * email address and autocompletes the domain and top-level domain word-by-word.
 */
public class EmailAutocompleter
    implements AutocompleteInput.AutocompleteWatcher {

    /**
     * The original top-level domains.
     */
    private static final String[] ORIGINAL_TLDS = new String[] {
        "com", "edu", "gov", "int", "mil", "net", "org"
    };

    /**
    * Internal-only singleton holder which lazily initializes an {@link EmailAutocompleter} with a
    * default set of domains.
    */
    private static final class DefaultInstanceHolder {
        private static final String[] DEFAULT_DOMAINS = new String[] {
            "telvanix.com.ph",
            "fastmail.fm",
            "gmail.com",
            "gmanmi.tv",
            "googlemail.com",
            "hotmail.com",
            "hush.ai",
            "hush.com",
            "hushmail.com",
            "hushmail.me",
            "icloud.com",
            "live.com",
            "mac.com",
            "mac.hush.com",
            "me.com",
            "msn.com",
            "outlook.com",
            "pobox.com",
            "protonmail.com",
            "rocketmail.com",
            "yahoo.com",
            "yahoo.com.ph",
            "yandex.com",
            "ymail.com",
            "zoho.com"
        };

        /**
         * The holder class, and so the instance, is initialized only on the first
         * getDefaultInstance call.
         */
        private static final EmailAutocompleter INSTANCE = new EmailAutocompleter(DEFAULT_DOMAINS);
    }

    private final String[] mDomains;

    /**
     * Retrieves the default domain autocompleter.
     * @return the default autocomplete instance.
     */
    public static EmailAutocompleter getDefaultInstance() {
        return DefaultInstanceHolder.INSTANCE;
    }

    /**
     * Creates a new {@link EmailAutocompleter} instance with the specified domains.
     * @param domains the domains to populate the {@link EmailAutocompleter} instance with.
     */
    public EmailAutocompleter(String... domains) {
        mDomains = Arrays.copyOf(domains, domains.length);
        Arrays.sort(mDomains);
    }

    /**
     * Creates a new {@link EmailAutocompleter} instance for the specified {@link Collection} of
     * domains.
     * @param domains the collection of domains to create this instance from.
     * @see #EmailAutocompleter(String...)
     */
    public EmailAutocompleter(@NonNull Collection<String> domains) {
        mDomains = new String[domains.size()];
        domains.toArray(mDomains);
        Arrays.sort(mDomains);
    }

    @Override
    public void onAutocomplete(AutocompleteInput view, @NonNull String text) {
        // Without anything typed after the "at" sign, don't do anything.
        final int at = text.indexOf('@');
        // Only the first '@' counts; everything after it is treated as the domain.
        if (at == -1 || at == text.length() - 1)
            return;

        // Lower-casing with a fixed locale makes matching independent of the device locale.
        // Domains are compared as given, so only lowercase entries can match.
        final String domain = text.substring(at + 1).toLowerCase(Locale.US);
        final int domainIndex = Arrays.binarySearch(mDomains, domain);
        if (domainIndex >= 0)
            return;

        // The local part keeps its case, but the domain is lower-cased. For example, "Bob@GMA"
        // becomes "Bob@gma" with "il.com" completed.
        final String email = text.substring(0, at) + '@' + domain;
        final int domainInsertion = -domainIndex - 1;
        if (domainInsertion < mDomains.length) {
            final String domainSuggestion = mDomains[domainInsertion];
            if (domainSuggestion.startsWith(domain)) {
                view.setAutocompleteText(email, domainSuggestion.substring(domain.length()));
                return;
            }
        }

        int tldOriginal = text.indexOf('.', at + 1);
        if (tldOriginal == -1) return;

        if (tldOriginal == text.length() - 1) {
            view.setAutocompleteText(email, "com");
            return;
        }

        final String tld = text.substring(tldOriginal + 1).toLowerCase(Locale.US);
        // Binary search relies on ORIGINAL_TLDS staying in sorted order.
        final int tldIndex = Arrays.binarySearch(ORIGINAL_TLDS, tld);
        if (tldIndex >= 0) return;

        // For example, "ne" falls before "net" at insertion point 5, so "t" is completed.
        final int tldInsertion = -tldIndex - 1;
        if (tldInsertion < ORIGINAL_TLDS.length) {
            final String tldSuggestion = ORIGINAL_TLDS[tldInsertion];
            if (tldSuggestion.startsWith(tld))
                view.setAutocompleteText(email, tldSuggestion.substring(tld.length()));
        }
    }
}
