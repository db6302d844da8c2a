package com.ralvilin.doctor.activity.digital_ward;

import com.ralvilin.doctor.activity.digital_ward.bean.MedicalAdvice;
import com.ralvilin.doctor.activity.digital_ward.bean.MultiBean;
import com.ralvilin.doctor.activity.digital_ward.bean.PatientWrapper;
import com.ralvilin.doctor.activity.digital_ward.bean.VitalSign;
import com.ralvilin.doctor.activity.my_medical_team.detail.model.MyMedicalTeam;
import com.ralvilin.doctor.net.BaseResponse;

import java.util.List;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The server calls of the digital ward, the medical book and the medical team that BindApiService
 * does not carry, made through ApiClient like it (paths relative to ApiClient's base URL; each
 * answer is the {code, msg, data} envelope).
 */
public interface WardApiService {

    /** The patients bound to the doctor through WeChat: data.patients. */
    @GET("wechat/bind-patients")
    Observable<BaseResponse<PatientWrapper>> getBindPatients();

    /** The in-ward patients of the doctor (type INPATIENT_WARD): data.patients and data.commpatients. */
    @GET("ward/patients")
    Observable<BaseResponse<PatientWrapper>> getWardPatients(@Query("type") String type);

    /** The record documents of a patient: name, content (result) and time (checkingTime) of each. */
    @GET("ward/patient/emr")
    Observable<BaseResponse<List<MultiBean>>> getEmrList(@Query("type") String type,
                                                         @Query("patientId") String patientId,
                                                         @Query("hid") String hid,
                                                         @Query("consultationId") String consultationId);

    /** The lab results of a patient, one row per checked item. */
    @GET("ward/patient/inspections")
    Observable<BaseResponse<List<MultiBean>>> getInspections(@Query("type") String type,
                                                             @Query("patientId") String patientId,
                                                             @Query("hid") String hid,
                                                             @Query("consultationId") String consultationId);

    /** The earlier results of one lab item of a patient, newest first. */
    @GET("ward/patient/inspection-compare")
    Observable<BaseResponse<List<MultiBean>>> getInspectionComparison(@Query("type") String type,
                                                                      @Query("patientId") String patientId,
                                                                      @Query("hid") String hid,
                                                                      @Query("chineseName") String chineseName,
                                                                      @Query("englishName") String englishName);

    /** The imaging reports of a patient with the thumbnails of their uploaded images. */
    @GET("ward/patient/dicoms")
    Observable<BaseResponse<List<MultiBean>>> getDicoms(@Query("type") String type,
                                                        @Query("patientId") String patientId,
                                                        @Query("hid") String hid,
                                                        @Query("consultationId") String consultationId);

    /** The medical advice of a patient of one kind ("standing" or "temporary"), newest first. */
    @GET("ward/patient/medical-advices")
    Observable<BaseResponse<List<MedicalAdvice>>> getMedicalAdvices(@Query("type") String type,
                                                                    @Query("patientId") String patientId,
                                                                    @Query("hid") String hid,
                                                                    @Query("consultationId") String consultationId,
                                                                    @Query("adviceType") String adviceType);

    /** One week of pulse and temperature readings, the week that starts on weekStart (yyyy-MM-dd). */
    @GET("ward/patient/vital-signs")
    Observable<BaseResponse<VitalSign>> getVitalSigns(@Query("type") String type,
                                                      @Query("patientId") String patientId,
                                                      @Query("hid") String hid,
                                                      @Query("consultationId") String consultationId,
                                                      @Query("weekStart") String weekStart);

    /** The doctor's medical team with its members and services. */
    @GET("team/my-team")
    Observable<BaseResponse<MyMedicalTeam>> getMyMedicalTeam();

    /** Saves the team's name, introduction, icon url and members (doctor ids joined by ","). */
    @FormUrlEncoded
    @POST("team/update")
    Observable<BaseResponse<Object>> updateMyMedicalTeam(@Field("doctorGroupId") String doctorGroupId,
                                                         @Field("doctorGroupName") String doctorGroupName,
                                                         @Field("remark") String remark,
                                                         @Field("icon") String icon,
                                                         @Field("doctorIds") String doctorIds);

    /** Uploads a team icon picture; data is the url it is served under. */
    @Multipart
    @POST("team/upload-icon")
    Observable<BaseResponse<String>> uploadTeamIcon(@Part MultipartBody.Part file);
}
