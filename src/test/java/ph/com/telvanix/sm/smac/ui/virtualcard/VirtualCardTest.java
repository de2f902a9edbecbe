/*
 * Tests of the virtual card dialog that Home opens when its card area is tapped. Both tests reach
 * Home through the inherited home() sign-in. They then look for the dialog among the home
 * fragment's child fragments. The first test decodes the QR bitmap with ZXing and checks its text
 * against the card that the test server stores for the member.
 */
package ph.com.telvanix.sm.smac.ui.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.perks.PerksTestBase;
import ph.com.telvanix.smac.server.Store;

/** A tap on Home's card shows the virtual card dialog with the card's QR code, when the account allows it. */
public class VirtualCardTest extends PerksTestBase {

    @Test
    public void homeCardShowsVirtualCardQr() throws Exception {
        home(JUAN, "Secret123");
        homeFragment().requireView().findViewById(R.id.card_info_layout).performClick();
        waitFor("the virtual card", () -> dialog() != null && dialog().getView() != null);
        ImageView qr = dialog().requireView().findViewById(R.id.qr_code_imageview);
        // The QR image is set after the dialog shows, so the test waits until the image view holds
        // a BitmapDrawable.
        waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);

        Store.Card card = server.member(JUAN).cards.get(0);
        assertEquals("Juan P Dela Cruz", text(dialog().requireView(), R.id.user_name));
        // The number is shown with dashes between groups; stripping them lets it be compared with
        // the stored number.
        assertEquals(card.number, text(dialog().requireView(), R.id.card_number).replace("-", ""));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills the array row by row with a stride of one width. RGBLuminanceSource
        // turns it into gray levels, HybridBinarizer into black and white, and QRCodeReader reads
        // the text.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // Only the start is fixed: the card number and the holder's name, each followed by a bar.
        // Whatever comes after the second bar is not checked.
        assertTrue(decoded, decoded.startsWith(card.number + "|Juan P Dela Cruz|"));
    }

    /** An account without a virtual card (VirtualCard 0 in ACC) gets no dialog. */
    @Test
    public void noVirtualCardWhenNotAllowed() {
        home(MARIA, "Prestige1");
        homeFragment().requireView().findViewById(R.id.card_info_layout).performClick();
        waitFor("the tap", () -> true);
        // No dialog fragment among Home's children means the tap did nothing for this account.
        assertEquals(null, dialog());
    }

    private Fragment homeFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The lookup runs afresh on each call, so waits can see a dialog added later; it returns the
     * first match or null.
     */
    private VirtualCardDialogFragment dialog() {
        FragmentManager fm = homeFragment().getChildFragmentManager();
        for (Fragment f : fm.getFragments()) if (f instanceof VirtualCardDialogFragment) return (VirtualCardDialogFragment) f;
        return null;
    }
}
