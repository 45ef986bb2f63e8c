/*
 * Builds, encrypts and sends a POST asking the server for a waterfall strategy for one ad
 * placement, then hands the decoded reply on. When the request queue asks for the body, getBody
 * calls buildBidRequest to gather app, device, network, slot, privacy, user, header-bidding and
 * strategy data. It then adds extra options, wraps the result with the waterfall and a request
 * count, and AES-encrypts it. parseNetworkResponse decodes the reply and stores a decrypted uid in
 * ClientMetadata. deliverResponse forwards the reply to StrategyDelivery, and failures reach the
 * listener through deliverError with a network error code.
 */
package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdSlot;
import com.czhj.sdk.common.models.BidRequest;
import com.czhj.sdk.common.models.Device;
import com.czhj.sdk.common.models.DeviceId;
import com.czhj.sdk.common.models.HeaderBidding;
import com.czhj.sdk.common.models.ModelBuilderCreator;
import com.czhj.sdk.common.models.Network;
import com.czhj.sdk.common.models.Privacy;
import com.czhj.sdk.common.models.StrategyReq;
import com.czhj.sdk.common.models.User;
import com.czhj.sdk.common.network.SigmobRequest;
import com.czhj.sdk.common.utils.AESUtil;
import com.czhj.sdk.common.utils.Preconditions;
import com.czhj.volley.DefaultRetryPolicy;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.ParseError;
import com.czhj.volley.Response;
import com.czhj.volley.VolleyError;
import com.czhj.volley.toolbox.HttpHeaderParser;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.controller.PrivacyConfig;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaterfallNetworkRequest extends SigmobRequest {


    static final String AD_RESPONSES = "ad-responses";
    private static final String HEADERS_KEY = "headers";
    private static final String BODY_KEY = "body";
    private static final String ADM_KEY = "adm";
    /**
     * Receives network and parse errors directly and successful replies through StrategyDelivery;
     * deliverError still checks it for null.
     */
    private final WaterfallLoader.StrategyRequestCallback listener;
    private final String placementId;
    private final int adType;
    private final String userId;
    /**
     * This and the network and device builders are reassigned on every buildBidRequest call, so
     * they reflect only the latest body built.
     */
    private AdSlot.Builder adSlotBuilder;
    private WindMillAdRequest adRequest;
    private Waterfall waterfall;
    private Network.Builder networkBuilder;
    private Device.Builder deviceBuilder;
    /**
     * Null or empty means the request carries no hbs and no header_bidding.
     */
    private List<HeaderBidding> headerBiddings;


    /**
     * adRequest must be non-null here because its getters are called at once, even though getBody
     * later checks it for null.
     */
    public WaterfallNetworkRequest(String url, Waterfall waterfall, WindMillAdRequest adRequest, WaterfallLoader.StrategyRequestCallback listener) {
        super(url, Method.POST, null);
        Preconditions.NoThrow.checkNotNull(listener);

        this.waterfall = waterfall;
        this.listener = listener;
        placementId = adRequest.getPlacementId();
        adType = adRequest.getAdType();
        userId = adRequest.getUserId();
        this.adRequest = adRequest;
        // 5000 ms timeout, zero retries and a zero backoff multiplier, so each request makes one
        // attempt only.
        setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        // Not cached, so every load asks the server for a fresh strategy.
        setShouldCache(false);
    }

    /**
     * Must be called before the body is built; the list is read when buildBidRequest runs, not
     * when it is set.
     */
    public void setHeaderBiddings(List<HeaderBidding> headerBiddings) {
        this.headerBiddings = headerBiddings;
    }

    public WaterfallLoader.StrategyRequestCallback getListener() {
        return listener;
    }

    @Override
    public void deliverError(VolleyError error) {
        // The first two callback arguments are always null here, and only the VolleyError message
        // is passed along.
        if (listener != null) {
            listener.onErrorResponse(null, null, WindMillError.ERROR_NETWORK.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse only ever yields a WaterfallResponse on
        // success.
        handleResponse((WaterfallResponse) response);
    }

    @Override
    public byte[] getBody() {
        // Stays null if anything below throws, which makes getBody return a null body.
        BidRequest bidRequest = null;
        try {
            final BidRequest.Builder bidRequestBuilder = buildBidRequest();
            // Cached ext options go in first, so a load_id put afterwards overrides any "load_id"
            // that came from the cache.
            Map<String, String> options = AdCache.getInstance().getExtOptions();
            if (options != null && options.size() > 0) {
                bidRequestBuilder.ext_options.putAll(options);
            }
            if (adRequest != null && !TextUtils.isEmpty(adRequest.getLoadId())) {
                Map<String, String> map = bidRequestBuilder.ext_options;
                if (map != null) {
                    map.put("load_id", adRequest.getLoadId());
                }
            }

            // Values are converted with toString and null values are dropped; for example {"a": 1,
            // "b": null} becomes {"a": "1"}.
            if (adRequest != null && adRequest.getOptions() != null) {
                Map<String, String> option = new HashMap();
                for (String key : adRequest.getOptions().keySet()) {
                    if (adRequest.getOptions().get(key) != null) {
                        option.put(key, adRequest.getOptions().get(key).toString());
                    }
                }
                bidRequestBuilder.options(option);
            }

            bidRequestBuilder.disable_mediation(false);
            bidRequest = bidRequestBuilder.build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (bidRequest == null) {
            WMLogUtil.e("builder Ads Post entry fail ");
            return null;
        }

        // Request count for this ad request, sent alongside the bid request and waterfall as
        // request_n.
        int request_n = RequestCountCalculator.getInstance().getRequestCount(adRequest);
        WaterfallRequest waterfallRequest = new WaterfallRequest.Builder().bidRequest(bidRequest).waterfall(waterfall).request_n(request_n).build();
        WMLogUtil.dd(WMLogUtil.TAG, getUrl() + " send waterfall request:" + waterfallRequest);
        try {
            // Encrypts the encoded WaterfallRequest with the literal key below; the same literal
            // decrypts the uid in parseNetworkResponse.
            return AESUtil.Encrypt(waterfallRequest.encode(), "YOUR_AES_KEY_16B");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // falls back to the plain, unencrypted bid request
        return bidRequest.encode();
    }

    @Override
    public String getBodyContentType() {
        // The body is either ciphertext or raw protobuf bytes, never text.
        return "application/octet-stream";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = super.getHeaders();
        if (map != null) {
            // A fresh nonce on each call; NO_WRAP keeps the Base64 text on one line so the header
            // value has no line breaks.
            map.put("agn", android.util.Base64.encodeToString(AESUtil.generateNonce(), android.util.Base64.NO_WRAP));
        }
        return map;
    }

    @Override
    public Response<WaterfallResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // A decode failure falls through to the ParseError below, which the queue reports via
            // deliverError.
            final WaterfallResponse waterfallResponse = WaterfallResponse.ADAPTER.decode(response.data);
            try {
                // If uid decryption fails, the error is only printed; the reply still succeeds and
                // the stored uid stays unchanged.
                String uid = AESUtil.DecryptStringServer(waterfallResponse.uid, "YOUR_AES_KEY_16B");
                ClientMetadata.getInstance().setUid(uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Response.success(waterfallResponse, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Throwable t) {
            return Response.error(new ParseError(t));
        }
    }


    /**
     * Any throwable stops filling partway, but the partly built builder is still returned, so the
     * body may lack later sections such as privacy or strategy_req.
     */
    public BidRequest.Builder buildBidRequest() {
        BidRequest.Builder builder = new BidRequest.Builder();
        try {
            builder.app(ModelBuilderCreator.createApp().app_id(WindMillAd.sharedAds().getAppId()).build());

            deviceBuilder = ModelBuilderCreator.createDevice(ClientMetadata.getInstance().getContext());
            DeviceId.Builder deviceIdBuild = ModelBuilderCreator.createDeviceId(ClientMetadata.getInstance().getContext());
            // user_id is set only when non-empty; otherwise the device id goes out without it.
            if (!TextUtils.isEmpty(userId)) {
                deviceIdBuild.user_id(userId);
            }

            deviceBuilder.did(deviceIdBuild.build());
            builder.device(deviceBuilder.build());

            networkBuilder = ModelBuilderCreator.createNetwork(ClientMetadata.getInstance().getContext());
            builder.network(networkBuilder.build());
            adSlotBuilder = ModelBuilderCreator.createAdSlot();
            // The slot carries exactly one type, the adType of this request.
            adSlotBuilder.adslot_type.add(adType);
            if (!TextUtils.isEmpty(placementId)) {
                adSlotBuilder.adslot_id(placementId);
            }
            builder.slots.add(adSlotBuilder.build());


            Privacy.Builder privacy = new Privacy.Builder();
            privacy.age(PrivacyConfig.getInstance().getAge());
            privacy.child_protection(PrivacyConfig.getInstance().getChildProtection());
            privacy.gdpr_consent(PrivacyConfig.getInstance().getGdprConsent());
            builder.privacy(privacy.build());


            User.Builder user = new User.Builder();
            // Both flags are inverted: an adult gives is_minor false, and personalization allowed
            // gives disable_personalized_recommendation false.
            user.is_minor(!PrivacyConfig.getInstance().isAdult());
            user.disable_personalized_recommendation(!PrivacyConfig.getInstance().isPersonalized());
            user.change_recommendation_state(PrivacyConfig.getInstance().getChangeRecommendationState());
            builder.user(user.build());


            if (headerBiddings != null && headerBiddings.size() > 0) {
                List<HeaderBidding> headerBiddingNew = new ArrayList<>();
                Map<String, String> vunglemap = null;
                for (int i = 0; i < headerBiddings.size(); i++) {
                    HeaderBidding headerBidding = headerBiddings.get(i);
                    // channel 9 bids are sent without their sdkToken; the full options go in header_bidding
                    if (headerBidding.channel_id == 9) {
                        // A channel 9 entry with null options is left out of hbs altogether.
                        if (headerBidding.options != null) {
                            // Only the first channel 9 entry's full options are kept; with two
                            // such bids, hbs gets both stripped copies, but header_bidding gets
                            // only the first one's options.
                            if (vunglemap == null) {
                                vunglemap = new HashMap<>(headerBidding.options);
                            }
                            HeaderBidding.Builder headerBiddingBuilder = headerBidding.newBuilder();
                            // A copy is made so that removing sdkToken does not change the
                            // caller's HeaderBidding.
                            Map<String, String> options = new HashMap<>(headerBidding.options);
                            options.remove("sdkToken");
                            headerBiddingBuilder.options(options);
                            headerBiddingNew.add(headerBiddingBuilder.build());
                        }
                    } else {
                        // Entries for all other channels pass through unchanged and keep their
                        // order.
                        headerBiddingNew.add(headerBidding);
                    }
                }
                builder.hbs(headerBiddingNew);
                if (vunglemap != null) {
                    HeaderBidding.Builder headerBiddingBuilder = new HeaderBidding.Builder();
                    headerBiddingBuilder.options(vunglemap);
                    headerBiddingBuilder.channel_id(9);
                    builder.header_bidding(headerBiddingBuilder.build());
                }
            }

            StrategyReq.Builder strategyReqBuilder = new StrategyReq.Builder();
            // strategy_init comes from WaterfallLoader's shared static state, not from this
            // request.
            strategyReqBuilder.strategy_init(WaterfallLoader.strategyLoaded);

            // The last strategy id is looked up per placement and sent only when non-empty.
            String last_strategy_id = WaterfallLoader.lastStrategyIds.get(placementId);

            if (!TextUtils.isEmpty(last_strategy_id)) {
                strategyReqBuilder.last_strategy_id(last_strategy_id);
            }

            builder.strategy_req(strategyReqBuilder.build());
            builder.wx_program_req(ModelBuilderCreator.createWXProgramReq().build());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return builder;
    }


    public void handleResponse(WaterfallResponse waterfallResponse) {
        // Parsing and dispatching the reply is done in StrategyDelivery, together with this
        // request's adRequest and listener.
        StrategyDelivery.deliverResponse(2, waterfallResponse, adRequest, listener);
    }


}
