/*
 * Declares the Retrofit endpoints that ApiClient.create implements. Each returns an RxJava
 * Observable of the {code, msg, data} envelope with a typed data field, and the request is sent
 * when that Observable is subscribed. GET methods put their arguments in the URL query, while
 * FormUrlEncoded POST methods send them as form fields in the body.
 */
package com.ralvilin.doctor.net;

import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.WardConversation;
import com.ralvilin.doctor.activity.digital_ward.bean.WechatBindData;
import com.ralvilin.doctor.activity.me.bean.Profile;
import com.ralvilin.doctor.activity.me.wallet.Wallet;
import com.ralvilin.doctor.activity.me.wallet.WexinBind;
import com.ralvilin.doctor.activity.medical_book.edit_patient_tag.ModifyTagWrapper;
import com.ralvilin.doctor.activity.medical_book.health_data.model.HealthDataWrapper;
import com.ralvilin.doctor.activity.medical_book.medical_record.model.MedicalRecordWrapper;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server calls made through ApiClient (paths relative to ApiClient's base URL). Each answer
 * is the {code, msg, data} envelope.
 */
public interface BindApiService {

    /**
     * The boolean goes out as the text "true" or "false".
     */
    @GET("user/profile")
    Observable<BaseResponse<Profile>> getProfile(@Query("forceUpdate") boolean forceUpdate);

    /**
     * Both overloads hit the same path: this one queries by imid alone.
     */
    @GET("ward/conversation")
    Observable<BaseResponse<WardConversation>> getWardConversation(@Query("imid") String imid);

    /**
     * Retrofit leaves out a query parameter whose value is null, so callers can send only some of
     * these four.
     */
    @GET("ward/conversation")
    Observable<BaseResponse<WardConversation>> getWardConversation(@Query("hid") String hid,
                                                                   @Query("deptId") String deptId,
                                                                   @Query("patientBedNo") String patientBedNo,
                                                                   @Query("patientId") String patientId);

    @GET("wechat/bind-overview")
    Observable<BaseResponse<WechatBindData>> getBindOverview();

    /**
     * type and conversationId are sent as given; the answer is a single Patient, the same bean
     * PatientDao stores.
     */
    @GET("ward/patient")
    Observable<BaseResponse<Patient>> getPatient(@Query("type") String type,
                                                 @Query("conversationId") String conversationId);

    /**
     * names and tagIds each travel as one string; allDelete and gprId are sent as decimal text,
     * e.g. 0 and 12 become "0" and "12".
     */
    @FormUrlEncoded
    @POST("ward/patient/tag")
    Observable<BaseResponse<ModifyTagWrapper>> patientTag(@Field("patientId") String patientId,
                                                          @Field("groupId") String groupId,
                                                          @Field("names") String names,
                                                          @Field("tagIds") String tagIds,
                                                          @Field("allDelete") int allDelete,
                                                          @Field("gprId") long gprId);

    /**
     * Same patient and group fields as patientTag, plus the remark text and an int state; data is
     * left untyped.
     */
    @FormUrlEncoded
    @POST("ward/patient/remark")
    Observable<BaseResponse<Object>> updateRemark(@Field("patientId") String patientId,
                                                  @Field("groupId") String groupId,
                                                  @Field("remark") String remark,
                                                  @Field("gprId") long gprId,
                                                  @Field("state") int state);

    /**
     * Health data and medical records are both fetched by patientId alone, each into its own
     * wrapper type.
     */
    @GET("ward/patient/health-data")
    Observable<BaseResponse<HealthDataWrapper>> getHealthData(@Query("patientId") String patientId);

    /**
     * Same patientId query, answered with a MedicalRecordWrapper.
     */
    @GET("ward/patient/medical-records")
    Observable<BaseResponse<MedicalRecordWrapper>> getMedicalRecords(@Query("patientId") String patientId);

    /**
     * Neither call takes an argument; the server finds the account from the session cookie the
     * interceptor adds.
     */
    @GET("wallet")
    Observable<BaseResponse<Wallet>> getWallet();

    @GET("wechat/query-bind")
    Observable<BaseResponse<WexinBind>> getWexinBind();

    /**
     * The float goes out as Float.toString gives it, e.g. 10f becomes "10.0" and 12.5f becomes
     * "12.5".
     */
    @FormUrlEncoded
    @POST("wallet/withdraw")
    Observable<BaseResponse<Wallet>> withdraw(@Field("amount") float amount);

    /**
     * amount is a String here, so it is sent exactly as the caller formatted it.
     */
    @FormUrlEncoded
    @POST("team/service/update-amount")
    Observable<BaseResponse<Object>> updateServiceAmount(@Field("serviceId") String serviceId,
                                                         @Field("type") String type,
                                                         @Field("amount") String amount);

    /**
     * The Java parameter videoId travels under the name rsid; with data typed Object, Gson parses
     * it into generic maps and lists with numbers as Double.
     */
    @GET("resource/video-info")
    Observable<BaseResponse<Object>> getVideoInfo(@Query("rsid") String videoId);

    /**
     * Same rsid query as getVideoInfo, with data also left untyped.
     */
    @GET("resource/qanda/list")
    Observable<BaseResponse<Object>> getQuestions(@Query("rsid") String videoId);

    /**
     * The comment content and its type go as form fields next to the video's rsid.
     */
    @FormUrlEncoded
    @POST("resource/add-comment")
    Observable<BaseResponse<Object>> commitQuestion(@Field("rsid") String videoId,
                                                    @Field("content") String content,
                                                    @Field("type") String type);

    /**
     * Sends only the video's rsid; the answer data is left untyped.
     */
    @FormUrlEncoded
    @POST("video/open-notice")
    Observable<BaseResponse<Object>> reportVideoPlay(@Field("rsid") String videoId);
}
