/*
 * Wraps the linked-card service for the signed-in user: it fetches all cards, fetches those of
 * given card types, adds a card and deletes one. Each method builds a Retrofit call from
 * UserSession values and runs it synchronously with execute, so it must be called off the Android
 * main thread, as the fetchCards callers shown do through Schedulers.io. Failed HTTP responses go
 * to WibmoApi.throwResponseError. Auth-expiry and WibmoException errors pass through unchanged,
 * and any other exception becomes a WibmoException with a generic message.
 */
package com.meltelix.wibmo.wallet.cards;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.PaymentCard;
import com.meltelix.wibmo.core.CardNetwork;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AnalyticsTracker;
import com.telrovan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public final class CardRepository {
    /**
     * Fetch user cards
     */
    public static List<QCOCardData> fetchCards(Context context, boolean skipPrefered) throws Exception {
        Call<List<PaymentCard>> call = ServiceProvider.linkedCardService().getAll(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getPcAccountNumber2(),
                UserSession.getUserId(),
                UserSession.getAuthToken());

        try {
            Response<List<PaymentCard>> response = call.execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());

            // The return after throwResponseError is reached only if that call returns without
            // throwing.
            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return null;
            } else {
                List<PaymentCard> cardArray = response.body();

                // A missing or empty body yields null rather than an empty list, so callers test
                // for null, as CardReminderHelper and SavedCardFragmentV2.showCards do.
                if (cardArray == null) return null;
                if (cardArray.isEmpty()) return null;

                List<QCOCardData> cardList = new ArrayList<>(cardArray.size());
                // Read once before the loop. Example: with skipPrefered true and the flag on,
                // cards typed C, D, C become a one-element list holding the D card; with either
                // one false, all three are kept.
                boolean disableCredit = RemoteConfigFlags.isCreditCardForLoadMoneyDisabled();


                for (int i=0; i<cardArray.size(); i++) {
                    // Credit cards are left out when asked for and disabled by the config
                    if (skipPrefered && disableCredit) {
                        if (!"C".equals(cardArray.get(i).getCardType())) {
                            cardList.add(QCOCardData.fromPaymentCard(cardArray.get(i)));
                        }
                    } else {
                        cardList.add(QCOCardData.fromPaymentCard(cardArray.get(i)));
                    }
                }

                // The analytics property gets the flag as it stood before this fetch; the flag is
                // set true just below, since the server returned at least one card even if the
                // filter kept none.
                AnalyticsTracker.setUserProperty("user_has_linked_card", String.valueOf(UserSession.getAddedCards(context)));
                new StringBuilder("String.valueOf(UserData.getHasLinkedCard(activity))")
                        .append(String.valueOf(UserSession.getAddedCards(context)));
                if (!UserSession.getAddedCards(context)) {
                    UserSession.setAddedCards(context, true);
                }

                return cardList;
            }
        } catch (WibmoAuthExpiredException exc) {
            throw exc;
        } catch (WibmoException exc) {
            throw exc;
        } catch (Exception e) {
            // Anything else, such as an IOException from execute or a runtime error while mapping
            // cards, is replaced by the generic message.
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }


    /**
     * Uses the same request and the same null and error rules as fetchCards, but filters by card
     * type instead of by the credit-card flag.
     */
    public static List<QCOCardData> fetchCardsByBin(Context context, ArrayList<String> bins) throws Exception {
        Call<List<PaymentCard>> call = ServiceProvider.linkedCardService().getAll(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getPcAccountNumber2(),
                UserSession.getUserId(),
                UserSession.getAuthToken());

        try {
            Response<List<PaymentCard>> response = call.execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return null;
            } else {
                List<PaymentCard> cardArray = response.body();

                if (cardArray == null) return null;
                if (cardArray.isEmpty()) return null;

                List<QCOCardData> cardList = new ArrayList<>(cardArray.size());
                RemoteConfigFlags.isCreditCardForLoadMoneyDisabled();


                for (int i=0; i<cardArray.size(); i++) {
                    // A first entry of "*" keeps every card. Otherwise each card's bin, or its
                    // full number when the bin is null, goes through CardNetwork.getCardType, and
                    // the card is kept only if bins contains that result. With cards present, an
                    // empty or null bins list throws here and surfaces as the generic
                    // WibmoException.
                    if (bins.get(0).toString().equalsIgnoreCase("*")) {
                        cardList.add(QCOCardData.fromPaymentCard(cardArray.get(i)));
                    } else {
                        String bin = cardArray.get(i).getBin() != null ? cardArray.get(i).getBin() : cardArray.get(i).getCardnumber();
                        if (bins.contains(CardNetwork.getCardType(bin)))
                            cardList.add(QCOCardData.fromPaymentCard(cardArray.get(i)));
                    }
                }

                AnalyticsTracker.setUserProperty("user_has_linked_card", String.valueOf(UserSession.getAddedCards(context)));
                new StringBuilder("String.valueOf(UserData.getHasLinkedCard(activity))")
                        .append(String.valueOf(UserSession.getAddedCards(context)));
                // The flag is set even when the filter kept no cards.
                if (!UserSession.getAddedCards(context)) {
                    UserSession.setAddedCards(context, true);
                }

                return cardList;
            }
        } catch (WibmoAuthExpiredException exc) {
            throw exc;
        } catch (WibmoException exc) {
            throw exc;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }


    /**
     * Delete user card by id
     */
    public static boolean deleteCard(Context context, QCOCardData card) throws Exception {
        // card.cardId names the card on the server; the other path and auth values come from
        // UserSession, as in the fetch calls.
        Call<Map<String, Object>> call = ServiceProvider.linkedCardService().delete(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getPcAccountNumber2(),
                card.cardId,
                UserSession.getUserId(),
                UserSession.getAuthToken());

        try {
            Response<Map<String, Object>> response = call.execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            } else {
                Map<String, Object> body = response.body();

                // A null body reports false without touching the cache. The status entry must be a
                // Boolean true: false gives the generic error, and a missing entry fails on
                // unboxing, which the last catch turns into the same error.
                if (body == null) return false;
                if (!(Boolean) body.get("status"))
                    throw new WibmoException(context.getString(R.string.error_generic_try_after_st));

                // The cached linked cards are cleared and the DownloadSFGroupType download is
                // queued only after the server confirms the deletion.
                UserSession.setLinkedCards(null);
                CacheService.enqueueDownload(context, "DownloadSFGroupType");

                return true;
            }
        } catch (WibmoAuthExpiredException exc) {
            throw exc;
        } catch (WibmoException exc) {
            throw exc;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }


    /**
     * Add user card
     */
    public static boolean addCard(Context context, QCOCardData card) throws Exception {
        // Rejects a number that CardNetwork cannot classify before any request is made.
        if (CardNetwork.getCardType(card.cardNumber) == null)
            throw new WibmoException(context.getString(com.meltelix.wibmo.hdfc.R.string.error_card_type_not_supported));

        // Copies the card fields one to one into the service's PaymentCard body; expiry month and
        // year stay separate fields.
        PaymentCard paymentCard = new PaymentCard();
        paymentCard.setAliasName(card.aliasName);
        paymentCard.setCardAssociationId(card.associationId);
        paymentCard.setId(card.cardId);
        paymentCard.setExpiryMM(card.expiryMonth);
        paymentCard.setNameOnCard(card.nameOnCard);
        paymentCard.setCardnumber(card.cardNumber);
        paymentCard.setPrimary(card.preferred);
        paymentCard.setCardType(card.cardType);
        paymentCard.setExpiryYYYY(card.expiryYear);
        paymentCard.setAddressId(card.addressId);

        Call<PaymentCard> call = ServiceProvider.linkedCardService().add(
                UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(),
                UserSession.getPcAccountNumber2(),
                paymentCard,
                UserSession.getUserId(),
                UserSession.getAuthToken());

        try {
            Response<PaymentCard> response = call.execute();
            new StringBuilder("isSuccessful: ").append(response.isSuccessful());

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            } else {
                PaymentCard newCard = response.body();
                // Success needs a non-null returned card; only then are the cached linked cards
                // cleared and a download queued, as in deleteCard.
                if (newCard == null) return false;
                UserSession.setLinkedCards(null);
                CacheService.enqueueDownload(context, "DownloadSFGroupType");
                return true;
            }
        } catch (WibmoAuthExpiredException exc) {
            throw exc;
        } catch (WibmoException exc) {
            throw exc;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }
}
