/*
 * Declares the client contract for a card-based account service: registering and editing accounts,
 * signing in (directly, with an existing card, or through SSO tokens), looking up saved cards,
 * finding stores, reporting region events, checking in, and handling messages, referrals and
 * payment recharges. Most methods take an Android Context first. Failures are reported through
 * checked Px exceptions that separate cases such as uniqueness conflicts, invalid inputs, invalid
 * tokens and insufficient token scope. Because the interface extends Serializable, every
 * implementing class must be serializable too.
 */
package com.jalvivio.client.android.api;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.util.TokenInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Jalvivio API Definition
 */
public interface JalvivioAPI extends Serializable {
	
	/**
	 * Declares PxUniquenessException apart from PxInvalidInputsException, so callers can handle a
	 * duplicate-value conflict differently from malformed fields.
	 */
	public String register(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;	
	/**
	 * Takes the same inputs as register, plus the card template code.
	 */
	public String createAndRegister(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	/**
	 * Has exactly the same parameters and exceptions as register, so the same field objects and
	 * uniqueness list can be passed to either call.
	 */
	public String editAccount(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields) throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException;
	
	/**
	 * The printed card number, username, e-mail and hint answer are passed as separate arguments.
	 */
	public ResetPasswordReply resetPassword(Context context, String printedCardNumber, String username, String email, String passwordHintAnswer) throws IOException, PxException, PxInvalidInputsException;
	/**
	 * Takes no Context, unlike signIn, so an implementation must answer from state it already
	 * holds.
	 */
	public boolean isSignedIn();
	/**
	 * Declares six exception types, the most of any method here, including both insufficient token
	 * scope and insufficient authentication info.
	 */
	public AccountInformation signIn(Context context, String identifier, GuestAuthenticationFields guestAuthenticationFields) throws IOException, PxException, PxInvalidTokenException, PxInvalidInputsException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException;
	/**
	 * The transaction amount is passed as a String, not a number, so any parsing or formatting is
	 * the implementation's job.
	 */
	public String regionEvent(Context context, String transactionAmount, Coordinates transactionCoords, String transactionId, Region triggeredRegion, String accountId) throws IOException, PxException, PxInsufficientTokenScopeException, PxInvalidTokenException;
	public int getDefaultCardIndex(Context context);
	public String getDefaultCardNumber(Context context);
	/**
	 * Takes no Context, unlike getDefaultCardNumber, so it can only read state the implementation
	 * already holds.
	 */
	public String getCardNumber();
	public boolean hasSavedCard(Context context);
	public List<String> getSavedCards(Context context);
	public String getShortCardNumberForLocation(Context context, String storeId);
	public boolean isCardSaved(Context context,String cardNumber);	
	/**
	 * Range and count are boxed Double and Integer, so callers may pass null; nearbyLocations
	 * below uses the same boxed types.
	 */
	public List<Store> nearbyLocationsForPostalCode(Context context, String postalCode, Double range, Integer count, String StoreGroup) throws IOException, PxException;
	public List<Store> nearbyLocations(Context context, double latitude, double longitude, Double range, Integer count, String StoreGroup) throws IOException, PxException;
	public AccountInformation getAccountInformation(Context context) throws IOException, PxException, PxInvalidTokenException;
	public RegionDefinitions getRegionDefinitions(Context context) throws IOException, PxException, PxInvalidTokenException;
	public SavedCreditCardResponsePaymentMethod getsavecarddetails(Context context) throws IOException, PxException, PxInvalidTokenException;
	public CheckinReply checkIn(Context context, Store store) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException;
	public UserInformation getUserInformation(Context context, String userId) throws IOException, PxException, PxInvalidTokenException;
	public void editExternalAccounts(Context context, String account, String program, List<ExternalAccount> externalAccounts) throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException;
	/**
	 * This method and the other JSONObject-returning calls below declare no IOException, so
	 * network failures must surface as PxException or an unchecked exception.
	 */
	public JSONObject referral(Context context)throws PxException, PxInvalidInputsException;	
	public JSONObject addreferral(Context context, String username, List<String> emails,String message,String cardTemplateCode)throws PxException, PxInvalidInputsException;
	public JSONObject savedrecharge(Context context, Double amount, PaymentMethod paymentMethod)throws PxException, PxInvalidInputsException ;
	public EnrollmentConfig getEnrollmentConfig(Context context, String enrollmentId) throws IOException, PxException, PxInvalidTokenException;
	public JSONObject deleteMessage(Context context, String username, long messageId)throws PxException ;
	/**
	 * Returns a TokenInfo, the same type getTokenInfo exposes without needing a Context.
	 */
	public TokenInfo signInSSO(Context context, String cardTemplateCode, GuestAuthenticationFields guestAuthenticationFields, String clientId, String clientSecret, String scope) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException;
	public TokenInfo getTokenInfo();
	public String sendVerificationEmail(Context context, String userId) throws IOException, PxException, PxInvalidTokenException;	
	/**
	 * Unlike signInSSO, this takes a printed card number instead of guest authentication fields
	 * and returns the token as a plain String.
	 */
	public String ssoAccessToken(Context context, String printedCardNumber, String clientId, String clientSecret) throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	public AccountInformation signInWithExistingCard(Context context, String uniqueId) throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException;
	public JSONObject recharge(Context context,Double amount, PaymentMethod paymentMethod,Address2 address2)throws PxException, PxInvalidInputsException;	
	/**
	 * Takes only a Boolean flag, while autoRechargeEnabled below needs a threshold, an amount, a
	 * payment method and an address.
	 */
	public JSONObject autoRechargeDisable(Context context, Boolean autoRecharge)throws PxException;	
	public JSONObject autoRechargeEnabled(Context context, Double thresh, Double rechargeAmount,PaymentMethod paymentMethod, Address address)throws PxException;
	public PaymentConfig getPaymentConfig(Context context, String cardTemplateCode) throws PxException;
	public String rechargeHistory(Context context, String paymentId, String startDate, String endDate)throws PxException;
	public JSONObject getMyMessages(Context context, String username)throws PxException;
	public JSONObject deleteSavedCreditCard(Context context, String deleteCardNumber, String accountId)throws PxException;
	/**
	 * Returns void and declares no checked exceptions, so a caller gets no signal whether the
	 * update took effect.
	 */
	public void updateDefaultIdentity(Context context);
	public String returnAccountStatus();
	public List<Store> getStoresByStoreGroup(Context context,String groupid)throws PxException;
}
