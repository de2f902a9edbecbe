/*
 * Declares the Retrofit endpoints for account, card, security, recovery and social-network
 * operations. Most calls POST a JSON body to the shared loyalty form path, and each body class
 * passes its own codes to its base-class constructor, so calls on that path differ only by body.
 * Those calls return an MciApiCall typed with the response model to decode. The email OTP calls
 * are form-encoded and return DgfApiCall, while the email template and send calls use a plain
 * Retrofit Call.
 */
package ph.com.telvanix.smac.accounts.api;

import okhttp3.ResponseBody;

import ph.com.telvanix.smac.accounts.api.model.AccountDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.accounts.api.model.LoginRequestParams;
import ph.com.telvanix.smac.accounts.api.model.LoginResponse;
import ph.com.telvanix.smac.accounts.api.model.NotificationUpdateRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.CardAddRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.CardBlockRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.CardOwnershipVerRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.CardRemoveRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferVerRequestParams;
import ph.com.telvanix.smac.accounts.api.model.card.PointsTransferVerResponse;
import ph.com.telvanix.smac.accounts.api.model.recovery.AccountRecoveryRequestParams;
import ph.com.telvanix.smac.accounts.api.model.recovery.EmailRecoveryRequestParams;
import ph.com.telvanix.smac.accounts.api.model.recovery.PasswordResetRequestParams;
import ph.com.telvanix.smac.accounts.api.model.recovery.RecoveryResponse;
import ph.com.telvanix.smac.accounts.api.model.security.EmailActivationRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.EmailChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.MobileChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.OtpGenRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.OtpVerRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.PasswordChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecDetailChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecPrefChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionListRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionListResponse;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionResponse;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionVerRequestParams;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkDataResponse;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkLinkRequestData;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkLoginRequestParams;
import ph.com.telvanix.smac.accounts.api.model.social.SocialNetworkUnlinkRequestParams;
import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SmacAccountService {

	/**
	 * Relative path with a trailing slash, shared by most body-posting endpoints; it resolves
	 * against the Retrofit base URL.
	 */
	String PATH_BRIDGE = "loyalty/form/";

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> activateEmail(@Body EmailActivationRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> addCard(@Body CardAddRequestParams request);

	/**
	 * Written as a literal without the trailing slash of PATH_BRIDGE; Retrofit treats the two
	 * strings as distinct paths, so keep the exact string when editing any of these endpoints.
	 */
	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> blockCard(@Body CardBlockRequestParams request);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> changeEmail(@Body EmailChangeRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> changeMobile(@Body MobileChangeRequestParams request);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> changePassword(@Body PasswordChangeRequestParams request);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> changeSecurityDetails(@Body SecDetailChangeRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> changeSecurityPreference(@Body SecPrefChangeRequestParams request);

	/**
	 * Form-encoded, so the email goes out as an "email" form field rather than a JSON body, and no
	 * response body is decoded.
	 */
	@FormUrlEncoded
	@POST("otp/generate")
	DgfApiCall<Void> generateEmailOtp(@Field("email") String email);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> generateMobileOtp(@Body OtpGenRequestParams request);

	/**
	 * The body carries the email; the response lists every card under MemberDetails along with the
	 * verification and virtual-card flags.
	 */
	@POST(PATH_BRIDGE)
	MciApiCall<AccountDataResponse> getAccountData(@Body AccountDataRequestParams request);

	/**
	 * Substitutes the code into the URL path and hands back the raw response body, undecoded, for
	 * the caller to read.
	 */
	@GET("emails/template/{code}")
	Call<ResponseBody> getEmailTemplate(@Path("code") String code);

	@POST(PATH_BRIDGE)
	MciApiCall<SecQuestionResponse> getSecurityQuestion(@Body SecQuestionRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<SecQuestionListResponse> getSecurityQuestions(@Body SecQuestionListRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<SocialNetworkDataResponse> getSocialNetworkLinks(@Body SocialNetworkDataRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> linkSocialNetwork(@Body SocialNetworkLinkRequestData request);

	/**
	 * Answers with the login status, mobile number, primary card, security preference, consent and
	 * notification flags inside LoginDetails.
	 */
	@POST(PATH_BRIDGE)
	MciApiCall<LoginResponse> login(@Body LoginRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> loginViaSocialNetwork(@Body SocialNetworkLoginRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<RecoveryResponse> recoverAccount(@Body AccountRecoveryRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<RecoveryResponse> recoverEmail(@Body EmailRecoveryRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> removeCard(@Body CardRemoveRequestParams request);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> resetPassword(@Body PasswordResetRequestParams request);

	/**
	 * Posts three form fields named email, subject and message; the Java parameter recipient maps
	 * to the "email" field.
	 */
	@FormUrlEncoded
	@POST("emails/send")
	Call<Void> sendEmail(
			@Field("email") String recipient,
			@Field("subject") String subject,
			@Field("message") String message
	);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> transferPoints(@Body PointsTransferRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> unlinkSocialNetwork(@Body SocialNetworkUnlinkRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> updateNotificationFlags(@Body NotificationUpdateRequestParams request);

	@POST("loyalty/form")
	MciApiCall<BaseMciResponse> verifyAnswer(@Body SecQuestionVerRequestParams request);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> verifyCardOwnership(@Body CardOwnershipVerRequestParams request);

	/**
	 * Form-encoded pair of "email" and "password" fields posted to the validate path, with no
	 * decoded response body.
	 */
	@FormUrlEncoded
	@POST("otp/validate")
	DgfApiCall<Void> verifyEmailOtp(@Field("email") String email, @Field("password") String password);

	@POST(PATH_BRIDGE)
	MciApiCall<BaseMciResponse> verifyMobileOtp(@Body OtpVerRequestParams request);

	/**
	 * The only endpoint here that returns PointsTransferVerResponse.
	 */
	@POST(PATH_BRIDGE)
	MciApiCall<PointsTransferVerResponse> verifyPointsTransfer(@Body PointsTransferVerRequestParams request);
}
