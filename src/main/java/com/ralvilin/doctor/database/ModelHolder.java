package com.ralvilin.doctor.database;

import com.ralvilin.doctor.database.dao.AnswerDao;
import com.ralvilin.doctor.database.dao.AppliedDoctorDao;
import com.ralvilin.doctor.database.dao.ChatMessageDao;
import com.ralvilin.doctor.database.dao.CommentRecordDao;
import com.ralvilin.doctor.database.dao.ConsultationDao;
import com.ralvilin.doctor.database.dao.ConsultationDao2;
import com.ralvilin.doctor.database.dao.ConsultationDao3;
import com.ralvilin.doctor.database.dao.ConsultationDoctorDao;
import com.ralvilin.doctor.database.dao.ConsultationDoctorGroupDao;
import com.ralvilin.doctor.database.dao.ConsultationEmrDao;
import com.ralvilin.doctor.database.dao.ConsultationInfoDao;
import com.ralvilin.doctor.database.dao.ConsultationPicDao;
import com.ralvilin.doctor.database.dao.DicomInfoDao;
import com.ralvilin.doctor.database.dao.DoctorContactDao;
import com.ralvilin.doctor.database.dao.EmrDao;
import com.ralvilin.doctor.database.dao.ExpertVideoDao;
import com.ralvilin.doctor.database.dao.HospitalDao;
import com.ralvilin.doctor.database.dao.ImFlagDao;
import com.ralvilin.doctor.database.dao.MedicalDynamicDao;
import com.ralvilin.doctor.database.dao.MediaDao;
import com.ralvilin.doctor.database.dao.MessageDao;
import com.ralvilin.doctor.database.dao.PatientDao;
import com.ralvilin.doctor.database.dao.PushNotifyDao;
import com.ralvilin.doctor.database.dao.QuestionDao;
import com.ralvilin.doctor.database.dao.TeamMemberDao;
import com.ralvilin.doctor.database.dao.TeamMemberDao2;
import com.ralvilin.doctor.database.dao.TwoWayConsultationDao;
import com.ralvilin.doctor.database.dao.WordsInfoDao;

/**
 * Holds one lazily created instance of each DAO. A getter builds its DAO on the first call and
 * returns that same object afterwards. Getter names differ from the types they return, so go by
 * the return type.
 */
public class ModelHolder {

    /**
     * Each field stays null until its getter runs, and nothing here resets it, so a DAO lives as
     * long as this holder.
     */
    private ConsultationDao2 patient;
    private ConsultationInfoDao doctor;
    private MediaDao appointment;
    private WordsInfoDao prescription;
    private TeamMemberDao2 diagnosis;
    private ConsultationDoctorDao consultation;
    private TeamMemberDao message;
    private ExpertVideoDao schedule;
    private PushNotifyDao clinic;
    private ConsultationDao3 department;
    private QuestionDao order;
    private AnswerDao payment;
    private CommentRecordDao record;
    private ConsultationPicDao report;

    private ConsultationDao medicine;
    private TwoWayConsultationDao notice;
    private ConsultationDoctorGroupDao comment;

    private DicomInfoDao profile;
    private ConsultationEmrDao setting;
    private EmrDao account;
    private AppliedDoctorDao session;
    private MedicalDynamicDao image;

    private MessageDao attachment;
    private ImFlagDao reminder;
    private HospitalDao follow;
    private DoctorContactDao evaluation;

    private ChatMessageDao chatMessage;
    private PatientDao patientStore;

    /**
     * The null check is not synchronized. Callers on different threads can each create a DAO on
     * first use.
     */
    public ConsultationDao2 getPatient() {
        if(patient == null)
            patient = new ConsultationDao2();

        return patient;
    }

    public ConsultationInfoDao getDoctor() {
        if(doctor == null)
            doctor = new ConsultationInfoDao();

        return doctor;
    }

    public MediaDao getAppointment() {
        if (appointment == null)
            appointment = new MediaDao();
        return appointment;
    }

    public WordsInfoDao getPrescription() {
        if (prescription == null)
            prescription = new WordsInfoDao();

        return prescription;
    }

    public TeamMemberDao2 getDiagnosis() {
        if (diagnosis == null)
            diagnosis = new TeamMemberDao2();

        return diagnosis;
    }

    public ConsultationDoctorDao getConsultation() {
        if (consultation == null)
            consultation = new ConsultationDoctorDao();

        return consultation;
    }

    public TeamMemberDao getMessage() {
        if (message == null)
            message = new TeamMemberDao();

        return message;
    }

    public ExpertVideoDao getSchedule() {
        if (schedule == null)
            schedule = new ExpertVideoDao();

        return schedule;
    }

    public PushNotifyDao getClinic() {
        if (clinic == null)
            clinic = new PushNotifyDao();

        return clinic;
    }

    public ConsultationDao3 getDepartment() {
        if (department == null)
            department = new ConsultationDao3();

        return department;
    }

    public QuestionDao getOrder() {
        if (order == null)
            order = new QuestionDao();

        return order;
    }

    public AnswerDao getPayment() {
        if (payment == null)
            payment = new AnswerDao();

        return payment;
    }

    public CommentRecordDao getRecord() {
        if (record == null)
            record = new CommentRecordDao();

        return record;
    }

    public ConsultationPicDao getReport() {
        if (report == null)
            report = new ConsultationPicDao();

        return report;
    }

    public ConsultationDao getMedicine() {
        if (medicine == null)
            medicine = new ConsultationDao();

        return medicine;
    }

    public TwoWayConsultationDao getNotice() {
        if (notice == null)
            notice = new TwoWayConsultationDao();

        return notice;
    }

    public ConsultationDoctorGroupDao getComment() {
        if (comment == null)
            comment = new ConsultationDoctorGroupDao();

        return comment;
    }

    public DicomInfoDao getProfile() {
        if (profile == null)
            profile = new DicomInfoDao();

        return profile;
    }

    public ConsultationEmrDao getSetting() {
        if (setting == null)
            setting = new ConsultationEmrDao();

        return setting;
    }

    public EmrDao getAccount() {
        if (account == null)
            account = new EmrDao();

        return account;
    }

    public AppliedDoctorDao getSession() {
        if (session == null)
            session = new AppliedDoctorDao();

        return session;
    }

    public MedicalDynamicDao getImage() {
        if (image == null)
            image = new MedicalDynamicDao();

        return image;
    }

    public MessageDao getAttachment() {
        if (attachment == null)
            attachment = new MessageDao();

        return attachment;
    }

    public ImFlagDao getReminder() {
        if (reminder == null)
            reminder = new ImFlagDao();

        return reminder;
    }

    public HospitalDao getFollow() {
        if (follow == null)
            follow = new HospitalDao();

        return follow;
    }

    public DoctorContactDao getEvaluation() {
        if (evaluation == null)
            evaluation = new DoctorContactDao();

        return evaluation;
    }

    public ChatMessageDao getChatMessage() {
        if (chatMessage == null)
            chatMessage = new ChatMessageDao();

        return chatMessage;
    }

    public PatientDao getPatientStoreDao() {
        if (patientStore == null)
            patientStore = new PatientDao();

        return patientStore;
    }

    /*
     * The same DAOs under the names the rest of the app calls them by.
     */
    public AnswerDao getAnswerDao() {
        return getPayment();
    }

    public AppliedDoctorDao getConsultationDraftDao() {
        return getSession();
    }

    public CommentRecordDao getDraftDao() {
        return getRecord();
    }

    public CommentRecordDao getVoiceDao() {
        return getRecord();
    }

    public ConsultationDao2 getConsultationDao() {
        return getPatient();
    }

    public ConsultationDao2 getDao() {
        return getPatient();
    }

    public ConsultationDao2 getWardDao() {
        return getPatient();
    }

    public ConsultationDao2 wardDao() {
        return getPatient();
    }

    public ConsultationDao3 getTeamConsultationDao() {
        return getDepartment();
    }

    public ConsultationDoctorDao getConsultationDoctorDao() {
        return getConsultation();
    }

    public ConsultationEmrDao getEmrLabelDao() {
        return getSetting();
    }

    public ConsultationInfoDao consultationInfoDao() {
        return getDoctor();
    }

    public ConsultationInfoDao getConsultationInfoDao() {
        return getDoctor();
    }

    public DicomInfoDao getDicomCacheDao() {
        return getProfile();
    }

    public ConsultationDoctorGroupDao doctorInfoDao() {
        return getComment();
    }

    public ConsultationDoctorGroupDao getDoctorGroupDao() {
        return getComment();
    }

    public DoctorContactDao getContactDao() {
        return getEvaluation();
    }

    public DoctorContactDao getDoctorCache() {
        return getEvaluation();
    }

    public EmrDao getEmrDao() {
        return getAccount();
    }

    public EmrDao getEmrInfoDao() {
        return getAccount();
    }

    public ExpertVideoDao getContactRecordDao() {
        return getSchedule();
    }

    public ExpertVideoDao getVideoDao() {
        return getSchedule();
    }

    public HospitalDao getHospitalCache() {
        return getFollow();
    }

    public HospitalDao getHospitalDao() {
        return getFollow();
    }

    public ImFlagDao getListenStateDao() {
        return getReminder();
    }

    public MediaDao getMediaDao() {
        return getAppointment();
    }

    public MediaDao getOptionsDao() {
        return getAppointment();
    }

    public MedicalDynamicDao getMedicalDynamicDao() {
        return getImage();
    }

    public PushNotifyDao getNotifyDao() {
        return getClinic();
    }

    public PushNotifyDao getPushNotifyDao() {
        return getClinic();
    }

    public PushNotifyDao getPushNotifyStore() {
        return getClinic();
    }

    public PushNotifyDao pushNotifyDao() {
        return getClinic();
    }

    public QuestionDao getQuestionDao() {
        return getOrder();
    }

    public TeamMemberDao getDoctorDao() {
        return getMessage();
    }

    public TeamMemberDao2 getTeamDoctorDao() {
        return getDiagnosis();
    }

    public TwoWayConsultationDao getTwoWayConsultationDao() {
        return getNotice();
    }

    public WordsInfoDao consultationRecordDao() {
        return getPrescription();
    }

    public WordsInfoDao getAdditionAdviceDao() {
        return getPrescription();
    }

    public ConsultationDao getConsultationRecordDao() {
        return getMedicine();
    }

    public ConsultationDao getConsultationStore() {
        return getMedicine();
    }

    public WordsInfoDao getWordsDao() {
        return getPrescription();
    }

    public ChatMessageDao getMessageDao() {
        return getChatMessage();
    }

    public ChatMessageDao messageDao() {
        return getChatMessage();
    }

    public MessageDao getAdapterMessageDao() {
        return getAttachment();
    }

    public ConsultationPicDao getAttachmentDao() {
        return getReport();
    }

    public ConsultationPicDao getCaseAttachmentDao() {
        return getReport();
    }

    public MediaDao getPictureDao() {
        return getAppointment();
    }

    public ConsultationInfoDao getConsultationExtraDao() {
        return getDoctor();
    }

    public CommentRecordDao getCommentDao() {
        return getRecord();
    }

    public ImFlagDao historyStateDao() {
        return getReminder();
    }

    public PatientDao getPatientStore() {
        return getPatientStoreDao();
    }

    public PatientDao getPatientCache() {
        return getPatientStoreDao();
    }

    public PatientDao getPatientDao() {
        return getPatientStoreDao();
    }

    public PatientDao getPatientTagDao() {
        return getPatientStoreDao();
    }
}
