/*
 * Maps the server's /api/ endpoints onto static methods. Each method hands an Observable to call,
 * which subscribes on the io scheduler and delivers to the HttpSubscriber on the main thread.
 * api() caches one Retrofit proxy and rebuilds it when the base address changes, so a change to
 * the cache option mode_request takes effect on the next request without a restart. An OkHttp
 * interceptor reads the saved "access_token" on every request and adds it as a Bearer
 * Authorization header. uploadImage uses a plain Retrofit Call, whose callback reaches the main
 * thread through the callbackExecutor.
 */
package com.norvorix.singlelead.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.norvorix.singlelead.AppConfig;
import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.util.ACache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server's calls. Each one runs on an io thread and reaches its HttpSubscriber on the main thread; the
 * saved access token (ACache "access_token") goes with every call. The debug option ACache "mode_request"
 * = "1" picks the plain-http server address.
 */
public class ApiRequest {
    /** resultCode of otherLogin(openId, source) for an openId that no user has bound. */
    public static final String USER_NOT_EXIST = "404";

    /**
     * The proxy built by api(), kept together with apiUrl, the base address it was built for.
     */
    private static Api api;
    private static String apiUrl;

    /**
     * Paths are relative to a base address ending in "/api/", and the FormUrlEncoded endpoints
     * send url-encoded fields.
     */
    interface Api {
        @FormUrlEncoded @POST("token/refresh")
        Observable<HttpResult> refreshToken(@Field("refreshToken") String refreshToken);

        @FormUrlEncoded @POST("app/version")
        Observable<HttpResult> appVersion(@FieldMap Map<String, String> form);

        @FormUrlEncoded @POST("account/cancel")
        Observable<HttpResult> cancel(@Field("account") String account, @Field("secret") String secret);

        @GET("user/bindList")
        Observable<HttpResult> bindList();

        @FormUrlEncoded @POST("user/bind")
        Observable<HttpResult> bind(@Field("type") String type, @Field("openId") String openId);

        @FormUrlEncoded @POST("user/unbind")
        Observable<HttpResult> unbind(@Field("type") String type);

        @POST("logout")
        Observable<HttpResult> logout(@Header("Authorization") String authorization);

        @GET("user/info")
        Observable<HttpResult> baseInfo();

        /**
         * Returns a raw Call instead of an Observable, so the reply is not parsed into HttpResult.
         */
        @POST("user/avatar")
        Call<ResponseBody> uploadImage(@Body RequestBody image);

        @FormUrlEncoded @POST("user/update")
        Observable<HttpResult> updateInfo(@FieldMap Map<String, String> info);

        @FormUrlEncoded @POST("user/verify")
        Observable<HttpResult> verify(@Field("realName") String realName, @Field("idType") String idType,
                                      @Field("idNumber") String idNumber);

        @FormUrlEncoded @POST("sms/captcha")
        Observable<HttpResult> smsCode(@Field("phone") String phone, @Field("randstr") String randstr,
                                       @Field("ticket") String ticket);

        @FormUrlEncoded @POST("sms/send")
        Observable<HttpResult> smsCodeWithoutCaptcha(@Field("phone") String phone, @Field("randomStr") String randomStr);

        @FormUrlEncoded @POST("login/sms")
        Observable<HttpResult> phoneLogin(@Field("phone") String phone, @Field("code") String code);

        @FormUrlEncoded @POST("login/password")
        Observable<HttpResult> accountLogin(@Field("account") String account, @Field("password") String password);

        @FormUrlEncoded @POST("login/other")
        Observable<HttpResult> otherLogin(@FieldMap Map<String, String> form);

        @FormUrlEncoded @POST("register")
        Observable<HttpResult> register(@Field("email") String email, @Field("password") String password);

        @GET("file/list")
        Observable<HttpResult> fileList(@Query("leadNum") int leadNum, @Query("page") int page);

        @GET("report/list")
        Observable<HttpResult> reportList(@Query("type") int type, @Query("startTime") String startTime,
                                          @Query("endTime") String endTime, @Query("page") int page);

        @GET("report/order")
        Observable<HttpResult> isOrderByReportId(@Query("reportId") String reportId);

        @GET("file/exists")
        Observable<HttpResult> isServerFileExists(@Query("userId") String userId, @Query("fileName") String fileName);

        @FormUrlEncoded @POST("file/notify")
        Observable<HttpResult> notifyServer(@FieldMap Map<String, String> params);

        @GET("firmware")
        Observable<HttpResult> firmwareUpdate(@Query("code") String code);
    }

    /**
     * Synchronized, so two threads never build the proxy at once or see api and apiUrl
     * half-updated.
     */
    private static synchronized Api api() {
        String url = ("1".equals(cache().getString("mode_request")) ? AppConfig.serverHttpUrl() : AppConfig.serverUrl()) + "/api/";
        // The proxy is rebuilt on first use and whenever the address differs from the one it was
        // built for.
        if (api == null || !url.equals(apiUrl)) {
            // The token is read on each request and not when the client is built, so a token saved
            // after login is used without a rebuild.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                String token = cache().getString("access_token");
                Request.Builder request = chain.request().newBuilder();
                // With no saved token, the request goes out without an Authorization header.
                // header() replaces any header of the same name that is already set.
                if (!TextUtils.isEmpty(token)) request.header("Authorization", "Bearer " + token);
                return chain.proceed(request.build());
            }).build();
            // Retrofit runs Call callbacks through this executor, which posts them onto the main
            // looper.
            Handler main = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder().baseUrl(url).client(client)
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                    .build().create(Api.class);
            apiUrl = url;
        }
        return api;
    }

    private static ACache cache() {
        return ACache.get(BaseApp.getInstance());
    }

    /**
     * Every Observable endpoint goes through here, and all of the subscriber's callbacks run on
     * the main thread.
     */
    private static void call(Observable<HttpResult> request, HttpSubscriber subscriber) {
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    public static void refreshToken(String refreshToken, HttpSubscriber subscriber) {
        // This request also passes through the interceptor, so the current access token goes along
        // with the refresh token.
        call(api().refreshToken(refreshToken), subscriber);
    }

    public static void getAppVersion(Map<String, String> form, HttpSubscriber subscriber) {
        call(api().appVersion(form), subscriber);
    }

    /** Deletes the logged-in user's account: (e-mail, AES password) or (phone, SMS code). */
    public static void cancel(Context context, String account, String secret, HttpSubscriber subscriber) {
        call(api().cancel(account, secret), subscriber);
    }

    public static void bindList(Context context, HttpSubscriber subscriber) {
        call(api().bindList(), subscriber);
    }

    public static void bind(Context context, String type, String openId, HttpSubscriber subscriber) {
        call(api().bind(type, openId), subscriber);
    }

    public static void unbind(Context context, String type, HttpSubscriber subscriber) {
        call(api().unbind(type), subscriber);
    }

    public static void logout(Context context, HttpSubscriber subscriber) {
        // The header is also set here explicitly. When a token is saved, the interceptor
        // overwrites it with the same Bearer value.
        call(api().logout("Bearer " + cache().getString("access_token")), subscriber);
    }

    public static void baseInfo(Context context, HttpSubscriber subscriber) {
        call(api().baseInfo(), subscriber);
    }

    /** Uploads a JPEG avatar; the raw reply reaches the callback on the main thread. */
    public static void uploadImage(File file, Callback<ResponseBody> callback) {
        // The file is sent as the raw request body with content type image/jpeg.
        api().uploadImage(RequestBody.create(MediaType.parse("image/jpeg"), file)).enqueue(callback);
    }

    public static void updateInfo(Context context, Map<String, String> info, HttpSubscriber subscriber) {
        call(api().updateInfo(info), subscriber);
    }

    public static void verify(Context context, String realName, String idType, String idNumber, HttpSubscriber subscriber) {
        call(api().verify(realName, idType, idNumber), subscriber);
    }

    /** Sends an SMS code after the captcha (randstr, ticket). */
    public static void smsCode(String phone, String randstr, String ticket, HttpSubscriber subscriber) {
        call(api().smsCode(phone, randstr, ticket), subscriber);
    }

    /** Sends an SMS code without a captcha: "200" = sent, another code = the captcha is needed. */
    public static void smsCodeWithoutCaptcha(String phone, String randomStr, HttpSubscriber subscriber) {
        call(api().smsCodeWithoutCaptcha(phone, randomStr), subscriber);
    }

    public static void phoneLogin(String phone, String code, HttpSubscriber subscriber) {
        call(api().phoneLogin(phone, code), subscriber);
    }

    /** account: e-mail or phone; password: AES-encrypted as LoginActivity does. */
    public static void accountLogin(String account, String password, HttpSubscriber subscriber) {
        call(api().accountLogin(account, password), subscriber);
    }

    /** Logs in the user who bound this openId; USER_NOT_EXIST when none has. */
    public static void otherLogin(String openId, String source, HttpSubscriber subscriber) {
        // Delegates with phone and code set to null, so the form carries only openId and source.
        otherLogin(openId, source, null, null, subscriber);
    }

    /** Binds the openId to the user of this phone (checked with the SMS code) and logs in. */
    public static void otherLogin(String openId, String source, String phone, String code, HttpSubscriber subscriber) {
        // A new HashMap is built for each call. With phone null, only openId and source are sent,
        // and code is added only together with phone.
        Map<String, String> form = new HashMap<>();
        form.put("openId", openId);
        form.put("source", source);
        if (phone != null) {
            form.put("phone", phone);
            form.put("code", code);
        }
        call(api().otherLogin(form), subscriber);
    }

    /** Registers an e-mail account; password AES-encrypted as for accountLogin. */
    public static void register(String email, String password, HttpSubscriber subscriber) {
        call(api().register(email, password), subscriber);
    }

    public static void getEcgFileList(Context context, int leadNum, int pageIndex, HttpSubscriber subscriber) {
        // pageIndex goes out as the query parameter "page", and leadNum as "leadNum".
        call(api().fileList(leadNum, pageIndex), subscriber);
    }

    /** reportType 1 ECG, 2 Holter, 3 analysed by a doctor, 4 all; dates yyyy-MM-dd or "" (no bound). */
    public static void reportList(int reportType, String startTime, String endTime, int pageIndex, HttpSubscriber subscriber) {
        call(api().reportList(reportType, startTime, endTime, pageIndex), subscriber);
    }

    public static void isOrderByReportId(String reportId, HttpSubscriber subscriber) {
        call(api().isOrderByReportId(reportId), subscriber);
    }

    public static void isServerFileExists(String userId, String fileName, HttpSubscriber subscriber) {
        call(api().isServerFileExists(userId, fileName), subscriber);
    }

    public static void notifyServer(Map<String, String> params, HttpSubscriber subscriber) {
        call(api().notifyServer(params), subscriber);
    }

    public static void firmwareUpdate(Context context, String code, HttpSubscriber subscriber) {
        call(api().firmwareUpdate(code), subscriber);
    }
}
