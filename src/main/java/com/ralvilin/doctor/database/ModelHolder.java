/*
 * Hands out one shared instance of each database DAO type. Each is built with its no-argument
 * constructor on first request and kept for the holder's lifetime, since nothing resets a field.
 * The second half of the class adds many alternative accessor names that only delegate to the
 * primary getters. So every name that returns the same type yields the identical object, and state
 * held in that object is seen through all of its names. The holder keeps no other state and does
 * no database work itself.
 */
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
 * returns that same object afterwards.
 */
public class ModelHolder {

    /**
     * Each field stays null until its getter first runs, and only that getter assigns it, so a
     * getter never returns null unless the constructor fails.
     */
    private ConsultationDao2 consultationDao2;
    private ConsultationInfoDao consultationInfoDao;
    private MediaDao mediaDao;
    private WordsInfoDao wordsInfoDao;
    private TeamMemberDao2 teamMemberDao2;
    private ConsultationDoctorDao consultationDoctorDao;
    private TeamMemberDao teamMemberDao;
    private ExpertVideoDao expertVideoDao;
    private PushNotifyDao pushNotifyDao;
    private ConsultationDao3 consultationDao3;
    private QuestionDao questionDao;
    private AnswerDao answerDao;
    private CommentRecordDao commentRecordDao;
    private ConsultationPicDao consultationPicDao;

    /**
     * This ConsultationDao is reached through getConsultationRecordDao and getConsultationStore;
     * getConsultationDao instead returns the ConsultationDao2 above.
     */
    private ConsultationDao consultationDao;
    private TwoWayConsultationDao twoWayConsultationDao;
    private ConsultationDoctorGroupDao consultationDoctorGroupDao;

    private DicomInfoDao dicomInfoDao;
    private ConsultationEmrDao consultationEmrDao;
    private EmrDao emrDao;
    private AppliedDoctorDao appliedDoctorDao;
    private MedicalDynamicDao medicalDynamicDao;

    /**
     * Only getAdapterMessageDao returns this MessageDao; getMessageDao and messageDao() return the
     * ChatMessageDao below.
     */
    private MessageDao messageDao;
    private ImFlagDao imFlagDao;
    private HospitalDao hospitalDao;
    private DoctorContactDao doctorContactDao;

    private ChatMessageDao chatMessageDao;
    private PatientDao patientDao;

    /**
     * Also returned by getConsultationDao, getDao, getWardDao and wardDao. The null check runs on
     * every call, but the constructor runs only on the first, whichever of the five names comes
     * first.
     */
    public ConsultationDao2 getConsultationDao2() {
        if(consultationDao2 == null)
            consultationDao2 = new ConsultationDao2();

        return consultationDao2;
    }

    /**
     * Also returned by consultationInfoDao() and getConsultationExtraDao.
     */
    public ConsultationInfoDao getConsultationInfoDao() {
        if(consultationInfoDao == null)
            consultationInfoDao = new ConsultationInfoDao();

        return consultationInfoDao;
    }

    /**
     * Also returned by getOptionsDao and getPictureDao.
     */
    public MediaDao getMediaDao() {
        if (mediaDao == null)
            mediaDao = new MediaDao();
        return mediaDao;
    }

    /**
     * Also returned by consultationRecordDao(), getAdditionAdviceDao and getWordsDao.
     */
    public WordsInfoDao getWordsInfoDao() {
        if (wordsInfoDao == null)
            wordsInfoDao = new WordsInfoDao();

        return wordsInfoDao;
    }

    public TeamMemberDao2 getTeamMemberDao2() {
        if (teamMemberDao2 == null)
            teamMemberDao2 = new TeamMemberDao2();

        return teamMemberDao2;
    }

    /**
     * Has no alternative name below, so this getter is the only way to reach this DAO.
     */
    public ConsultationDoctorDao getConsultationDoctorDao() {
        if (consultationDoctorDao == null)
            consultationDoctorDao = new ConsultationDoctorDao();

        return consultationDoctorDao;
    }

    /**
     * getDoctorDao returns this TeamMemberDao, while getTeamDoctorDao returns the separate
     * TeamMemberDao2 instance.
     */
    public TeamMemberDao getTeamMemberDao() {
        if (teamMemberDao == null)
            teamMemberDao = new TeamMemberDao();

        return teamMemberDao;
    }

    /**
     * Also returned by getContactRecordDao and getVideoDao.
     */
    public ExpertVideoDao getExpertVideoDao() {
        if (expertVideoDao == null)
            expertVideoDao = new ExpertVideoDao();

        return expertVideoDao;
    }

    /**
     * Also returned by getNotifyDao, getPushNotifyStore and pushNotifyDao().
     */
    public PushNotifyDao getPushNotifyDao() {
        if (pushNotifyDao == null)
            pushNotifyDao = new PushNotifyDao();

        return pushNotifyDao;
    }

    /**
     * Also returned by getTeamConsultationDao.
     */
    public ConsultationDao3 getConsultationDao3() {
        if (consultationDao3 == null)
            consultationDao3 = new ConsultationDao3();

        return consultationDao3;
    }

    public QuestionDao getQuestionDao() {
        if (questionDao == null)
            questionDao = new QuestionDao();

        return questionDao;
    }

    public AnswerDao getAnswerDao() {
        if (answerDao == null)
            answerDao = new AnswerDao();

        return answerDao;
    }

    /**
     * Also returned by getDraftDao, getVoiceDao and getCommentDao, so all four names share one
     * CommentRecordDao.
     */
    public CommentRecordDao getCommentRecordDao() {
        if (commentRecordDao == null)
            commentRecordDao = new CommentRecordDao();

        return commentRecordDao;
    }

    /**
     * Also returned by getAttachmentDao and getCaseAttachmentDao.
     */
    public ConsultationPicDao getConsultationPicDao() {
        if (consultationPicDao == null)
            consultationPicDao = new ConsultationPicDao();

        return consultationPicDao;
    }

    /**
     * Also returned by getConsultationStore.
     */
    public ConsultationDao getConsultationRecordDao() {
        if (consultationDao == null)
            consultationDao = new ConsultationDao();

        return consultationDao;
    }

    public TwoWayConsultationDao getTwoWayConsultationDao() {
        if (twoWayConsultationDao == null)
            twoWayConsultationDao = new TwoWayConsultationDao();

        return twoWayConsultationDao;
    }

    /**
     * Also returned by doctorInfoDao() and getDoctorGroupDao; both give this group DAO type, not
     * ConsultationDoctorDao.
     */
    public ConsultationDoctorGroupDao getConsultationDoctorGroupDao() {
        if (consultationDoctorGroupDao == null)
            consultationDoctorGroupDao = new ConsultationDoctorGroupDao();

        return consultationDoctorGroupDao;
    }

    /**
     * Also returned by getDicomCacheDao.
     */
    public DicomInfoDao getDicomInfoDao() {
        if (dicomInfoDao == null)
            dicomInfoDao = new DicomInfoDao();

        return dicomInfoDao;
    }

    /**
     * Also returned by getEmrLabelDao.
     */
    public ConsultationEmrDao getConsultationEmrDao() {
        if (consultationEmrDao == null)
            consultationEmrDao = new ConsultationEmrDao();

        return consultationEmrDao;
    }

    /**
     * Also returned by getEmrInfoDao.
     */
    public EmrDao getEmrDao() {
        if (emrDao == null)
            emrDao = new EmrDao();

        return emrDao;
    }

    /**
     * Also returned by getConsultationDraftDao.
     */
    public AppliedDoctorDao getAppliedDoctorDao() {
        if (appliedDoctorDao == null)
            appliedDoctorDao = new AppliedDoctorDao();

        return appliedDoctorDao;
    }

    public MedicalDynamicDao getMedicalDynamicDao() {
        if (medicalDynamicDao == null)
            medicalDynamicDao = new MedicalDynamicDao();

        return medicalDynamicDao;
    }

    public MessageDao getAdapterMessageDao() {
        if (messageDao == null)
            messageDao = new MessageDao();

        return messageDao;
    }

    /**
     * Also returned by getListenStateDao and historyStateDao.
     */
    public ImFlagDao getImFlagDao() {
        if (imFlagDao == null)
            imFlagDao = new ImFlagDao();

        return imFlagDao;
    }

    /**
     * Also returned by getHospitalCache.
     */
    public HospitalDao getHospitalDao() {
        if (hospitalDao == null)
            hospitalDao = new HospitalDao();

        return hospitalDao;
    }

    /**
     * Also returned by getContactDao and getDoctorCache; getContactRecordDao is unrelated and
     * returns the ExpertVideoDao.
     */
    public DoctorContactDao getDoctorContactDao() {
        if (doctorContactDao == null)
            doctorContactDao = new DoctorContactDao();

        return doctorContactDao;
    }

    public ChatMessageDao getChatMessageDao() {
        if (chatMessageDao == null)
            chatMessageDao = new ChatMessageDao();

        return chatMessageDao;
    }

    /**
     * Also returned by getPatientStore, getPatientCache and getPatientTagDao.
     */
    public PatientDao getPatientDao() {
        if (patientDao == null)
            patientDao = new PatientDao();

        return patientDao;
    }

    /*
     * The same DAOs under the names the rest of the app calls them by. These names need not
     * match the DAO type (getConsultationDao returns a ConsultationDao2), so go by the return type.
     */
    public AppliedDoctorDao getConsultationDraftDao() {
        // Each delegate calls the primary getter instead of reading the field, so the instance is
        // still built on first use even when this name is called first.
        return getAppliedDoctorDao();
    }

    public CommentRecordDao getDraftDao() {
        return getCommentRecordDao();
    }

    public CommentRecordDao getVoiceDao() {
        return getCommentRecordDao();
    }

    public ConsultationDao2 getConsultationDao() {
        return getConsultationDao2();
    }

    public ConsultationDao2 getDao() {
        return getConsultationDao2();
    }

    public ConsultationDao2 getWardDao() {
        return getConsultationDao2();
    }

    public ConsultationDao2 wardDao() {
        return getConsultationDao2();
    }

    public ConsultationDao3 getTeamConsultationDao() {
        return getConsultationDao3();
    }

    public ConsultationEmrDao getEmrLabelDao() {
        return getConsultationEmrDao();
    }

    public ConsultationInfoDao consultationInfoDao() {
        return getConsultationInfoDao();
    }

    public DicomInfoDao getDicomCacheDao() {
        return getDicomInfoDao();
    }

    public ConsultationDoctorGroupDao doctorInfoDao() {
        return getConsultationDoctorGroupDao();
    }

    public ConsultationDoctorGroupDao getDoctorGroupDao() {
        return getConsultationDoctorGroupDao();
    }

    public DoctorContactDao getContactDao() {
        return getDoctorContactDao();
    }

    /**
     * getDoctorCache returns the DoctorContactDao, while doctorInfoDao() returns the
     * ConsultationDoctorGroupDao.
     */
    public DoctorContactDao getDoctorCache() {
        return getDoctorContactDao();
    }

    public EmrDao getEmrInfoDao() {
        return getEmrDao();
    }

    /**
     * Returns the ExpertVideoDao despite the contact-style name; it is the same object as
     * getVideoDao returns.
     */
    public ExpertVideoDao getContactRecordDao() {
        return getExpertVideoDao();
    }

    public ExpertVideoDao getVideoDao() {
        return getExpertVideoDao();
    }

    public HospitalDao getHospitalCache() {
        return getHospitalDao();
    }

    public ImFlagDao getListenStateDao() {
        return getImFlagDao();
    }

    public MediaDao getOptionsDao() {
        return getMediaDao();
    }

    public PushNotifyDao getNotifyDao() {
        return getPushNotifyDao();
    }

    public PushNotifyDao getPushNotifyStore() {
        return getPushNotifyDao();
    }

    public PushNotifyDao pushNotifyDao() {
        return getPushNotifyDao();
    }

    /**
     * getDoctorDao gives the TeamMemberDao, not the DoctorContactDao or the ConsultationDoctorDao.
     */
    public TeamMemberDao getDoctorDao() {
        return getTeamMemberDao();
    }

    public TeamMemberDao2 getTeamDoctorDao() {
        return getTeamMemberDao2();
    }

    /**
     * Returns the WordsInfoDao, not the ConsultationDao that getConsultationRecordDao returns; the
     * two names differ only by the get prefix.
     */
    public WordsInfoDao consultationRecordDao() {
        return getWordsInfoDao();
    }

    public WordsInfoDao getAdditionAdviceDao() {
        return getWordsInfoDao();
    }

    public ConsultationDao getConsultationStore() {
        return getConsultationRecordDao();
    }

    public WordsInfoDao getWordsDao() {
        return getWordsInfoDao();
    }

    /**
     * Both this and messageDao() return the ChatMessageDao, whose field is chatMessageDao rather
     * than messageDao.
     */
    public ChatMessageDao getMessageDao() {
        return getChatMessageDao();
    }

    public ChatMessageDao messageDao() {
        return getChatMessageDao();
    }

    public ConsultationPicDao getAttachmentDao() {
        return getConsultationPicDao();
    }

    public ConsultationPicDao getCaseAttachmentDao() {
        return getConsultationPicDao();
    }

    public MediaDao getPictureDao() {
        return getMediaDao();
    }

    public ConsultationInfoDao getConsultationExtraDao() {
        return getConsultationInfoDao();
    }

    public CommentRecordDao getCommentDao() {
        return getCommentRecordDao();
    }

    public ImFlagDao historyStateDao() {
        return getImFlagDao();
    }

    public PatientDao getPatientStore() {
        return getPatientDao();
    }

    public PatientDao getPatientCache() {
        return getPatientDao();
    }

    public PatientDao getPatientTagDao() {
        return getPatientDao();
    }
}
