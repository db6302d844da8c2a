/*
 * Defines a local SQLite schema of 31 tables and brings both new and older database files up to
 * it. Each private create…Table method returns one CREATE TABLE IF NOT EXISTS statement. onCreate
 * runs all of them for a fresh file, while onUpgrade runs numbered steps that reuse those methods
 * or inline statements and add columns with ALTER TABLE. Because the builders always return the
 * current column set, a table created during an upgrade already holds columns that later steps try
 * to add, so those ALTER statements fail with a duplicate-column error that a try catches.
 * SQLiteOpenHelper calls onCreate or onUpgrade lazily, on the first request for a database, never
 * from these constructors.
 */
package com.ralvilin.doctor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHelper extends SQLiteOpenHelper{

    private static Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);

    public DatabaseHelper(Context context, String name) {
        // Defaults to schema version 18, the highest step handled in onUpgrade. Raising it needs a
        // new step there and a matching change in onCreate, so that fresh and upgraded files
        // agree.
        this(context, name, 18);
    }

    /**
     * Passes a null cursor factory, so queries use SQLite's default cursor. The version must be at
     * least 1, because SQLiteOpenHelper rejects lower values with an IllegalArgumentException.
     */
    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * Only stores the arguments; the file is opened, and onCreate or onUpgrade run, on the first
     * getWritableDatabase or getReadableDatabase call. A null name gives an in-memory database
     * that is lost when it is closed.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Keeps only loginId, hid and the text column json, so anything richer is held inside that
     * text. contact_hospital_data has the same three columns, and step 16 of onUpgrade creates
     * both tables on older files.
     */
    private String createConsultationHospitalDataTable(){
        StringBuilder sb  = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_hospital_data(");
        // INTEGER PRIMARY KEY AUTOINCREMENT makes id the SQLite rowid and stops the ids of deleted
        // rows from being handed out again. Each table here has such a key; it is named id in all
        // tables except new_contacts.
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // SQLite gives varchar(n) TEXT affinity and does not enforce n, so a value longer than the
        // declared length is stored whole; this holds for every varchar column in the file.
        sb.append("loginId varchar(50), ");//登录id
        sb.append("hid varchar(50), ");//自己存的id
        // The closing parenthesis rides on the last column's fragment. A column added after json
        // has to take over the ")", and this fragment then has to end with ", " instead. Most
        // other builders append ")" on its own line, so there a new column goes just before that
        // line.
        sb.append("json text)");//json
        return sb.toString();
    }

    /**
     * Has the same columns, in the same order, as consultation_doctor_data, so a row read from one
     * table can be written to the other column for column. Step 16 creates both tables on older
     * files.
     */
    private String createContactDoctorDataTable(){
        StringBuilder sb  = new StringBuilder();
        sb.append("create table IF NOT EXISTS contact_doctor_data(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sb.append("loginId varchar(50), ");//登录id
        sb.append("saveId varchar(50), ");//自己存的id
        sb.append("depts text, ");//部门
        sb.append("doctorConsultationStatus varchar(50), ");//医生信息
        sb.append("hospital text, ");//医院
        sb.append("hospitalId varchar(50), ");
        sb.append("iconurl varchar(200), ");
        sb.append("doctorId varchar(100), ");
        sb.append("isExpert varchar(50), ");
        sb.append("isFriend varchar(50), ");
        sb.append("joinConsultation varchar(50), ");
        sb.append("name varchar(50), ");
        sb.append("stopEndTime varchar(50), ");
        sb.append("stopStartTime varchar(50), ");
        sb.append("title varchar(50), ");
        sb.append("phone varchar(50))");
        return sb.toString();
    }
    /**
     * Twin of contact_doctor_data. A column added to one of the two and not the other ends that
     * one-to-one match.
     */
    private String createConsultationDoctorDataTable(){
        StringBuilder sb  = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_doctor_data(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");//登录id
        sb.append("saveId varchar(50), ");//自己存的id
        sb.append("depts text, ");//部门
        sb.append("doctorConsultationStatus varchar(50), ");//医生是否可咨询
        sb.append("hospital text, ");//医院
        sb.append("hospitalId varchar(50), ");
        sb.append("iconurl varchar(200), ");
        sb.append("doctorId varchar(100), ");
        sb.append("isExpert varchar(50), ");
        sb.append("isFriend varchar(50), ");
        sb.append("joinConsultation varchar(50), ");
        sb.append("name varchar(50), ");
        sb.append("stopEndTime varchar(50), ");
        sb.append("stopStartTime varchar(50), ");
        sb.append("title varchar(50), ");
        sb.append("phone varchar(50)");
        sb.append(")");
        return sb.toString();
    }

    /**
     * No UNIQUE constraint covers loginId and consultationId, here or in any other table, so
     * inserting the same pair twice stores two rows. Step 15 creates this table on older files.
     */
    private String createGetImFlagTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS get_im_flag(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("flag varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 15 builds this table from this method, so on older files it already has every column
     * below, videoInfo included.
     */
    private String createAdapterMessagesTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS adapter_messages(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("data text, ");

        sb.append("adapterType varchar(50), ");
        sb.append("sessionId varchar(50), ");
        sb.append("messageId varchar(50), ");
        sb.append("content varchar(50), ");
        sb.append("messageType varchar(50), ");
        sb.append("messageStatus varchar(50), ");
        sb.append("direct varchar(50), ");
        sb.append("time varchar(50), ");
        sb.append("sessionType varchar(50), ");
        sb.append("attachment varchar(50), ");
        sb.append("attachStatus varchar(50), ");
        sb.append("userInfo text, ");
        sb.append("imageInfo text, ");
        sb.append("audioInfo text, ");
        // Kept here so files made by onCreate have the column that step 16 adds to older files;
        // both places must list it.
        sb.append("videoInfo text, ");
        sb.append("fileBase64 text, ");

        sb.append("messageRead varchar(50), ");
        sb.append("audioListen varchar(50), ");
        sb.append("messageSource varchar(50)");

        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 13 creates it on older files. publishDate and requestTime are text, so ORDER BY on them
     * sorts by characters, which matches time order only when every value has the same fixed-width
     * layout.
     */
    private String createMedicalDynamicsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS medical_dynamics(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");//登录id
        sb.append("mid varchar(50), ");//存的id
        sb.append("publishDate varchar(50), ");//动态的时间
        sb.append("requestTime varchar(50), ");
        sb.append("json text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 13 creates it on older files. The doctor fields are flat columns here, not one json
     * text.
     */
    private String createDraftDoctorsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS draft_doctors(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("saveId varchar(50), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("doctorIcon varchar(200), ");
        sb.append("doctorTitle varchar(500), ");
        sb.append("doctorPhone varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("depts varchar(500)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 13 creates this table together with consultation_emr_menu and consultation_dicom. All
     * three have loginId, consultationId and patientId columns and keep the rest in json; this one
     * also has emrId and type.
     */
    private String createConsultationEmrTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_emr(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("patientId varchar(50), ");
        sb.append("emrId varchar(50), ");
        sb.append("type varchar(50), ");
        sb.append("json text");
        sb.append(")");
        return sb.toString();
    }
    private String createConsultationEmrMenuTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_emr_menu(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("patientId varchar(50), ");
        sb.append("json text");
        sb.append(")");
        return sb.toString();
    }
    private String createConsultationDicomTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_dicom(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("patientId varchar(50), ");
        sb.append("json text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * The only table in this file without a loginId column, so its rows are told apart by
     * consultationId alone. Step 12 creates it after that step's try, outside it.
     */
    private String createConsultationDoctorsGroupTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_doctors_group(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationId varchar(50), ");
        sb.append("doctorsJson varchar(2000)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * two_way_consultations and team_members_consultations have identical column lists.
     * consultations_ids has the same fields without membersId, plus ten more. A field meant for
     * several of these tables needs a change in each builder and in each upgrade step that should
     * carry it.
     */
    private String createTwoWayConsultationsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS two_way_consultations(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationId varchar(50), ");
        sb.append("loginId varchar(50), ");
        sb.append("membersId varchar(50), ");
        sb.append("creationTime varchar(50), ");
        sb.append("updateTime varchar(50), ");
        sb.append("purpose varchar(2000), ");
        // Flag fields such as unprocessed, canRead and hasEmr are text columns, so any comparison
        // on them is a string comparison.
        sb.append("unprocessed varchar(10), ");

        sb.append("patientId varchar(50), ");
        sb.append("patientName varchar(50), ");
        // patientAge and state are declared int, which gives INTEGER affinity. A numeric string
        // stored there is turned into a number, unlike in the text columns around them.
        sb.append("patientAge int, ");
        sb.append("patientGender varchar(10), ");
        sb.append("patientPhone varchar(20), ");
        sb.append("patBedNo varchar(50), ");

        sb.append("invitedDoctorId varchar(50), ");
        sb.append("invitedDoctorName varchar(50), ");
        sb.append("invitedDoctorTitle varchar(100), ");
        sb.append("invitedDoctorIcon varchar(500), ");
        sb.append("invitedHospitalId varchar(50), ");
        sb.append("invitedHospitalName varchar(50), ");
        sb.append("invitedDoctorDepts varchar(100), ");

        sb.append("appliedDoctorId varchar(50), ");
        sb.append("appliedDoctorName varchar(50), ");
        sb.append("appliedDoctorTitle varchar(100), ");
        sb.append("appliedDoctorIcon varchar(500), ");
        sb.append("appliedHospitalId varchar(50), ");
        sb.append("appliedHospitalName varchar(50), ");
        sb.append("appliedDoctorDepts varchar(100), ");

        sb.append("draftUpdateTime varchar(50), ");
        sb.append("conversationId varchar(50), ");
        sb.append("status varchar(50), ");
        sb.append("canRead varchar(10), ");
        sb.append("draft text, ");
        sb.append("inProgress varchar(10), ");
        sb.append("type varchar(10), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("state int, ");
        sb.append("hasEmr varchar(10), ");
        sb.append("hasDicom varchar(10), ");
        sb.append("canAddAdditionAdvice varchar(10), ");
        sb.append("hasNewMedias varchar(10), ");
        sb.append("hasNewDicom varchar(10), ");
        sb.append("hasNewEmr varchar(10), ");
        sb.append("canAddMedias varchar(10), ");
        sb.append("itemTitle varchar(2000), ");
        sb.append("itemSubtitle varchar(500), ");
        sb.append("canCallPatient varchar(10), ");
        sb.append("canCallDoctor varchar(10), ");
        sb.append("events text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Here the AUTOINCREMENT key is _id, because the column named id holds a text value. Queries
     * and updates on new_contacts must not treat id as the row key. Step 11 creates this table on
     * older files.
     */
    private String createNewContactsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS new_contacts(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");

        sb.append("id varchar(50), ");
        sb.append("name varchar(50), ");
        sb.append("iconurl varchar(50), ");
        sb.append("info varchar(50), ");
        sb.append("title varchar(50), ");
        sb.append("hospital varchar(100), ");
        sb.append("depts varchar(500), ");

        sb.append("relativeStatus varchar(50), ");
        sb.append("remark varchar(50), ");
        sb.append("joinConsultation varchar(50), ");
        sb.append("diseases varchar(500), ");
        sb.append("createTime varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 10 creates this table, together with add_consultation_pics, inside one try.
     */
    private String createAddConsultationTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS add_consultation(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("inviteHospitalId varchar(50), ");
        sb.append("inviteDeptId varchar(50), ");
        sb.append("inviteDoctorId varchar(50), ");
        sb.append("saveId varchar(50), ");
        sb.append("patientName varchar(50), ");
        sb.append("patientSex varchar(50), ");
        sb.append("patientAge varchar(50), ");
        sb.append("patientPhone varchar(50), ");
        sb.append("purpose text, ");
        sb.append("status varchar(10), ");
        sb.append("uploadProcess varchar(10), ");
        sb.append("time varchar(10)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Already holds fileSize, which step 13 adds to older files by ALTER. On a table built here,
     * that ALTER fails with a duplicate column and the empty catch there hides the failure.
     */
    private String createAddConsultationPicsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS add_consultation_pics(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("content varchar(100), ");
        sb.append("type varchar(10), ");
        sb.append("thumbnail varchar(100), ");
        sb.append("indexPic varchar(10), ");
        sb.append("status varchar(10), ");
        sb.append("fileSize varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 8 creates comment_record, answers and questions together on older files; none of the
     * three creates is inside a try.
     */
    private String createCommentRecordTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS comment_record(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("questionId varchar(50), ");
        sb.append("answerId varchar(50), ");
        sb.append("content varchar(500), ");
        sb.append("localPath varchar(150), ");
        sb.append("doctorAndHospitalId varchar(50), ");
        sb.append("creationTime varchar(50), ");
        sb.append("status varchar(10)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Shares the doctor and hospital columns of questions and adds answerId, mediaUrl and
     * localPath.
     */
    private String createAnswersTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS answers(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("questionId varchar(50), ");
        sb.append("answerId varchar(50), ");
        sb.append("content varchar(500), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("iconUrl varchar(150), ");
        sb.append("info text, ");
        sb.append("title varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("creationTime varchar(50), ");
        sb.append("mediaType varchar(50), ");
        sb.append("mediaUrl varchar(150), ");
        sb.append("subCount varchar(20), ");
        sb.append("doctorAndHospitalId varchar(50), ");
        sb.append("localPath varchar(150)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Compared with answers, it has rsId and firstAnswers in place of answerId, mediaUrl and
     * localPath.
     */
    private String createQuestionsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS questions(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");

        sb.append("questionId varchar(50), ");
        sb.append("rsId varchar(50), ");
        sb.append("content varchar(500), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("iconUrl varchar(150), ");
        sb.append("info text, ");

        sb.append("title varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("creationTime varchar(50), ");
        sb.append("mediaType varchar(50), ");
        sb.append("subCount varchar(20), ");
        sb.append("doctorAndHospitalId varchar(50), ");
        sb.append("firstAnswers text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 7 creates it on older files. Its column list is identical to two_way_consultations.
     */
    private String createTeamMembersConsultationsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS team_members_consultations(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationId varchar(50), ");
        sb.append("loginId varchar(50), ");
        sb.append("membersId varchar(50), ");
        sb.append("creationTime varchar(50), ");
        sb.append("updateTime varchar(50), ");
        sb.append("purpose varchar(2000), ");
        sb.append("unprocessed varchar(10), ");

        sb.append("patientId varchar(50), ");
        sb.append("patientName varchar(50), ");
        sb.append("patientAge int, ");
        sb.append("patientGender varchar(10), ");
        sb.append("patientPhone varchar(20), ");
        sb.append("patBedNo varchar(50), ");

        sb.append("invitedDoctorId varchar(50), ");
        sb.append("invitedDoctorName varchar(50), ");
        sb.append("invitedDoctorTitle varchar(100), ");
        sb.append("invitedDoctorIcon varchar(500), ");
        sb.append("invitedHospitalId varchar(50), ");
        sb.append("invitedHospitalName varchar(50), ");
        sb.append("invitedDoctorDepts varchar(100), ");

        sb.append("appliedDoctorId varchar(50), ");
        sb.append("appliedDoctorName varchar(50), ");
        sb.append("appliedDoctorTitle varchar(100), ");
        sb.append("appliedDoctorIcon varchar(500), ");
        sb.append("appliedHospitalId varchar(50), ");
        sb.append("appliedHospitalName varchar(50), ");
        sb.append("appliedDoctorDepts varchar(100), ");

        sb.append("draftUpdateTime varchar(50), ");
        sb.append("conversationId varchar(50), ");
        sb.append("status  varchar(50), ");
        sb.append("canRead varchar(10), ");
        sb.append("draft text, ");
        sb.append("inProgress varchar(10), ");
        sb.append("type varchar(10), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("state int, ");
        sb.append("hasEmr varchar(10), ");
        sb.append("hasDicom varchar(10), ");
        sb.append("canAddAdditionAdvice varchar(10), ");
        sb.append("hasNewMedias varchar(10), ");
        sb.append("hasNewDicom varchar(10), ");
        sb.append("hasNewEmr varchar(10), ");
        sb.append("canAddMedias varchar(10), ");
        sb.append("itemTitle varchar(2000), ");
        sb.append("itemSubtitle varchar(500), ");
        sb.append("canCallPatient varchar(10), ");
        sb.append("canCallDoctor varchar(10), ");
        sb.append("events text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Already holds aiUrl and pushId. When step 7 builds msg_notify from this method, the ALTERs
     * in step 16 for those two columns fail as duplicates, and the catch there prints the stack
     * trace.
     */
    private String createMsgNotifyTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS msg_notify(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("type varchar(50), ");
        sb.append("iconUrl varchar(150), ");
        sb.append("itemTitle varchar(150), ");
        sb.append("message varchar(500), ");
        sb.append("consultationId varchar(50), ");
        sb.append("time varchar(50), ");
        sb.append("sendObject varchar(50), ");
        sb.append("state int, ");
        sb.append("aiUrl text,");
        sb.append("pushId varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Has no shareUrl column. onCreate and step 17 add that column by ALTER TABLE after the table
     * is created.
     */
    private String createExpertVideosTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS expert_videos(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");

        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("doctorIcon varchar(200), ");
        sb.append("doctorTitle varchar(500), ");
        sb.append("doctorPhone varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("depts varchar(500), ");

        sb.append("videosId varchar(50), ");
        sb.append("videosRsurl varchar(200), ");
        sb.append("videosIconurl varchar(200), ");
        sb.append("videosReadCount varchar(10), ");
        sb.append("videosCreateTime varchar(10), ");
        sb.append("videosName varchar(50)");

        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 7 creates it on older files. videos is a single text column, kept apart from the
     * expert_videos table.
     */
    private String createDoctorsPageInfoTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS doctors_page_info(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sb.append("loginId varchar(50), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("doctorIcon varchar(200), ");
        sb.append("doctorTitle varchar(500), ");
        sb.append("doctorPhone varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("depts varchar(500), ");
        sb.append("info text, ");

        sb.append("diseases varchar(500), ");
        sb.append("joinConsultation varchar(10), ");
        sb.append("videoCount varchar(10), ");
        sb.append("videos text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Has the same columns as the inline consultation_doctors statement in step 7, so the table
     * looks alike whether onCreate or an upgrade made it.
     */
    private String createConsultationDoctorsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_doctors(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sb.append("loginId varchar(50), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("doctorIcon varchar(200), ");
        sb.append("doctorTitle varchar(500), ");
        sb.append("doctorPhone varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("depts varchar(500)");

        sb.append(")");
        return sb.toString();
    }
    /**
     * Matches the inline team_members statement in step 7, saveId and role included, which step 9
     * also tries to add by ALTER.
     */
    private String createTeamMembersTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS team_members(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

        sb.append("loginId varchar(50), ");
        sb.append("doctorId varchar(50), ");
        sb.append("doctorName varchar(50), ");
        sb.append("doctorIcon varchar(200), ");
        sb.append("doctorTitle varchar(500), ");
        sb.append("doctorPhone varchar(50), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("deptId varchar(50), ");
        sb.append("deptName varchar(50), ");
        sb.append("saveId varchar(50), ");
        sb.append("role varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Gives the full current column set for fresh files. On upgrade, step 2 creates only id,
     * consultationInfoId, loginId, creationTime and advice, and steps 9, 12 and 13 add the rest by
     * ALTER.
     */
    private String createWordsInfoTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS words_info(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationInfoId varchar(50), ");
        sb.append("loginId varchar(50), ");
        sb.append("sign varchar(500), ");
        sb.append("hasTransferEvent varchar(10), ");
        sb.append("creationTime varchar(50), ");
        sb.append("advice text, ");
        sb.append("adviceVoices text, ");
        sb.append("adviceDoctorId varchar(50), ");
        sb.append("adviceDoctorIcon varchar(50), ");
        sb.append("adviceDoctorName varchar(50), ");
        sb.append("adviceDoctorPhone varchar(50), ");
        sb.append("adviceDoctorTitle varchar(50), ");
        sb.append("adviceHospitalId varchar(50), ");
        sb.append("adviceHospitalName varchar(50), ");
        sb.append("adviceDoctorDepts varchar(100), ");
        sb.append("consultationId varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * onUpgrade never creates medias; it only alters the table. Steps 11, 12 and 13 add fileLabel,
     * patientId, compressImg and consultationId, which fresh files get here.
     */
    private String createMediasTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS medias(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("mediaId varchar(50), ");
        sb.append("loginId varchar(50), ");
        sb.append("consultationId varchar(50), ");
        sb.append("thumbnail varchar(500), ");
        sb.append("size varchar(20), ");
        sb.append("name varchar(50), ");
        sb.append("description varchar(500), ");
        sb.append("type varchar(20), ");
        sb.append("content varchar(500), ");
        sb.append("fileLabel varchar(20), ");
        sb.append("patientId varchar(50),");
        sb.append("compressImg varchar(500)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * onUpgrade never creates consultation_info. Steps 5, 9 and 12 add rejectReason, handleTime,
     * adviceDoctorDepts, adviceVoices and hasTransferEvent to older files by ALTER, so a column
     * change here needs a matching step.
     */
    private String createConsultationInfoTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultation_info(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationId varchar(50), ");
        sb.append("loginId varchar(50), ");
        sb.append("sign varchar(500), ");
        sb.append("hasTransferEvent varchar(10), ");
        sb.append("adviceDoctorId varchar(50), ");
        sb.append("advice text, ");
        sb.append("adviceDoctorIcon varchar(50), ");
        sb.append("adviceDoctorName varchar(50), ");
        sb.append("adviceDoctorPhone varchar(50), ");
        sb.append("adviceDoctorTitle varchar(50), ");
        sb.append("adviceHospitalId varchar(50), ");
        sb.append("adviceHospitalName varchar(50), ");
        sb.append("adviceTime varchar(50), ");
        sb.append("patientInfo text, ");
        sb.append("rejectReason text, ");
        sb.append("handleTime varchar(50), ");
        sb.append("adviceDoctorDepts varchar(100), ");
        sb.append("adviceVoices text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Step 15 creates it on older files. It is the widest of the three consultation tables.
     */
    private String createConsultationsIdsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS consultations_ids(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("consultationId varchar(50), ");
        sb.append("loginId varchar(50), ");

        sb.append("creationTime varchar(50), ");
        sb.append("updateTime varchar(50), ");
        sb.append("purpose varchar(2000), ");
        sb.append("unprocessed varchar(10), ");

        sb.append("patientId varchar(50), ");
        sb.append("patientName varchar(50), ");
        sb.append("patientAge int, ");
        sb.append("patientGender varchar(10), ");
        sb.append("patientPhone varchar(20), ");
        sb.append("patBedNo varchar(50), ");

        sb.append("invitedDoctorId varchar(50), ");
        sb.append("invitedDoctorName varchar(50), ");
        sb.append("invitedDoctorTitle varchar(100), ");
        sb.append("invitedDoctorIcon varchar(500), ");
        sb.append("invitedHospitalId varchar(50), ");
        sb.append("invitedHospitalName varchar(50), ");
        sb.append("invitedDoctorDepts varchar(100), ");

        sb.append("appliedDoctorId varchar(50), ");
        sb.append("appliedDoctorName varchar(50), ");
        sb.append("appliedDoctorTitle varchar(100), ");
        sb.append("appliedDoctorIcon varchar(500), ");
        sb.append("appliedHospitalId varchar(50), ");
        sb.append("appliedHospitalName varchar(50), ");
        sb.append("appliedDoctorDepts varchar(100), ");

        sb.append("draftUpdateTime varchar(50), ");
        sb.append("conversationId varchar(50), ");
        sb.append("status varchar(50), ");
        sb.append("canRead varchar(10), ");
        sb.append("draft text, ");
        sb.append("inProgress varchar(10), ");
        sb.append("type varchar(10), ");
        sb.append("hospitalId varchar(50), ");
        sb.append("hospitalName varchar(50), ");
        sb.append("state int, ");
        sb.append("hasEmr varchar(10), ");
        sb.append("hasDicom varchar(10), ");
        sb.append("canAddAdditionAdvice varchar(10), ");
        sb.append("hasNewMedias varchar(10), ");
        sb.append("hasNewDicom varchar(10), ");
        sb.append("hasNewEmr varchar(10), ");
        sb.append("canAddMedias varchar(10), ");

        sb.append("invitedDoctorPhone varchar(50), ");
        sb.append("appliedDoctorPhone varchar(50), ");
        sb.append("consultationImage varchar(100), ");
        sb.append("itemTitle varchar(2000), ");
        sb.append("itemSubtitle varchar(500), ");
        sb.append("canCallPatient varchar(10), ");
        sb.append("consultationType varchar(50), ");
        sb.append("canCallDoctor varchar(10), ");
        sb.append("events text, ");
        sb.append("patientAges varchar(10), ");
        sb.append("patients text, ");
        sb.append("doctorNum varchar(10), ");
        sb.append("consultationSource varchar(10), ");
        sb.append("isGetInfo varchar(10), ");
        sb.append("isHasInfo varchar(10)");
        sb.append(")");
        return sb.toString();
    }
    private String createContactHospitalDataTable(){
        StringBuilder sb  = new StringBuilder();
        sb.append("create table IF NOT EXISTS contact_hospital_data(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");//登录Id
        sb.append("hid varchar(50), ");//存的id
        sb.append("json text)");
        return sb.toString();
    }
    /**
     * Step 18 creates chat_messages and patients on older files.
     */
    private String createChatMessagesTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS chat_messages(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");
        sb.append("sessionId varchar(50), ");//会话id
        sb.append("receiverId varchar(50), ");
        sb.append("msgId varchar(50), ");
        sb.append("roomId varchar(50), ");//消息id
        sb.append("contentJson text, ");
        sb.append("timestamp varchar(50), ");
        sb.append("msgType varchar(50), ");
        sb.append("text text, ");
        sb.append("time varchar(50), ");
        sb.append("pushId varchar(50), ");
        sb.append("pushType varchar(50), ");
        sb.append("extra text, ");
        sb.append("sender text, ");
        sb.append("file text, ");
        sb.append("image text, ");
        sb.append("audio text, ");
        sb.append("groupName varchar(50), ");
        sb.append("listenStatus varchar(50), ");
        sb.append("fileId varchar(50), ");
        sb.append("payload text, ");
        sb.append("platform varchar(50), ");
        sb.append("readStatus varchar(50), ");
        sb.append("status varchar(50), ");
        sb.append("direction varchar(50), ");
        sb.append("chatType varchar(50), ");
        sb.append("data text, ");
        sb.append("attachment text, ");
        sb.append("attachStatus varchar(50)");
        sb.append(")");
        return sb.toString();
    }
    /**
     * Like the hospital tables, it keeps most of its data in the json text column, next to
     * loginId, conversationId, uuid and bindDate.
     */
    private String createPatientsTable(){
        StringBuilder sb = new StringBuilder();
        sb.append("create table IF NOT EXISTS patients(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("loginId varchar(50), ");//登录id
        sb.append("conversationId varchar(50), ");//会话id
        sb.append("uuid varchar(50), ");
        sb.append("bindDate varchar(50), ");//绑定时间
        sb.append("json text");
        sb.append(")");
        return sb.toString();
    }
    /**
     * SQLiteOpenHelper runs this once per file, inside a transaction, when the stored version is
     * 0. If any statement throws, the transaction rolls back, the version stays 0, and the next
     * open runs onCreate again from scratch. onUpgrade is not called for a fresh file, so every
     * table must be complete here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.info("Create a Database");

        // No builder declares a foreign key, so these creates can run in any order; only the final
        // ALTER depends on an earlier line.
        db.execSQL(createConsultationsIdsTable());
        db.execSQL(createConsultationInfoTable());
        db.execSQL(createMediasTable());
        db.execSQL(createWordsInfoTable());
        db.execSQL(createTeamMembersTable());
        db.execSQL(createConsultationDoctorsTable());
        db.execSQL(createDoctorsPageInfoTable());
        db.execSQL(createExpertVideosTable());
        db.execSQL(createMsgNotifyTable());
        db.execSQL(createTeamMembersConsultationsTable());
        db.execSQL(createQuestionsTable());
        db.execSQL(createAnswersTable());
        db.execSQL(createCommentRecordTable());
        db.execSQL(createAddConsultationPicsTable());
        db.execSQL(createAddConsultationTable());
        db.execSQL(createNewContactsTable());
        db.execSQL(createTwoWayConsultationsTable());
        db.execSQL(createConsultationDoctorsGroupTable());
        db.execSQL(createConsultationDicomTable());
        db.execSQL(createConsultationEmrMenuTable());
        db.execSQL(createConsultationEmrTable());
        db.execSQL(createDraftDoctorsTable());
        db.execSQL(createMedicalDynamicsTable());
        db.execSQL(createAdapterMessagesTable());
        db.execSQL(createGetImFlagTable());
        db.execSQL(createContactHospitalDataTable());
        db.execSQL(createConsultationHospitalDataTable());
        db.execSQL(createContactDoctorDataTable());
        db.execSQL(createConsultationDoctorDataTable());
        db.execSQL(createChatMessagesTable());
        db.execSQL(createPatientsTable());
        // Must follow createExpertVideosTable. It is outside any try, so if that builder ever
        // gains shareUrl, this ALTER throws a duplicate-column error and the whole onCreate rolls
        // back.
        db.execSQL("alter table expert_videos add shareUrl varchar(200)");
    }

    /**
     * Called inside one transaction, and only when the stored version is lower than the helper's.
     * A lower requested version goes to SQLiteOpenHelper's default onDowngrade, which throws. An
     * exception that escapes any step rolls back every step and leaves oldVersion stored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Update a Database.New version is {} and Old version is {}.",newVersion,oldVersion);

        // A step runs whenever the target version is at least N and the stored version is not
        // exactly N, so it also reruns on files already past N. For example, upgrading from 17 to
        // 18 runs every step except 17, and upgrading from 1 to 18 runs them all. Each step must
        // therefore survive its own rerun. CREATE TABLE IF NOT EXISTS does so by itself, and each
        // ALTER does so only because a try catches its duplicate-column error.
        if(newVersion >= 2 && oldVersion != 2) {
            logger.debug("If not exists create words_info.");

            // Creates only five words_info columns. Steps 9, 12 and 13 add the rest later in the
            // same call, so their ALTERs find the table.
            StringBuilder builder = new StringBuilder();
            builder.append("create table IF NOT EXISTS words_info(");
            builder.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append("consultationInfoId varchar(50), ");
            builder.append("loginId varchar(50), ");
            builder.append("creationTime varchar(50), ");
            builder.append("advice text");
            builder.append(")");
            db.execSQL(builder.toString());
        }
        // The three ALTERs share one try. If rejectReason already exists, the other two are not
        // attempted in this run.
        if (newVersion >= 5 && oldVersion != 5) {
            logger.debug("Alter table consultation_info.New version is {}.",newVersion);
            try{
                StringBuilder sb = new StringBuilder();
                sb.append("alter table consultation_info add ");
                // default '' makes existing rows read back an empty string for the new column
                // instead of NULL.
                sb.append("rejectReason text default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table consultation_info add ");
                sb.append("handleTime varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table consultation_info add ");
                sb.append("adviceDoctorDepts varchar(100) default ''");
                db.execSQL(sb.toString());
            }catch (Exception e){
                logger.error("Alter table consultation_info.",e);
            }
        }
        // None of the six creates in this step is inside a try, so an error here aborts the whole
        // upgrade transaction.
        if (newVersion >= 7 && oldVersion != 7) {
            StringBuilder sb = new StringBuilder();
            sb.append("create table IF NOT EXISTS team_members(");
            sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

            sb.append("loginId varchar(50), ");
            sb.append("doctorId varchar(50), ");
            sb.append("doctorName varchar(50), ");
            sb.append("doctorIcon varchar(200), ");
            sb.append("doctorTitle varchar(500), ");
            sb.append("doctorPhone varchar(50), ");
            sb.append("hospitalId varchar(50), ");
            sb.append("hospitalName varchar(50), ");
            sb.append("deptId varchar(50), ");
            sb.append("deptName varchar(50), ");
            sb.append("saveId varchar(50), ");
            sb.append("role varchar(50)");
            sb.append(")");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("create table IF NOT EXISTS consultation_doctors(");
            sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");

            sb.append("loginId varchar(50), ");
            sb.append("doctorId varchar(50), ");
            sb.append("doctorName varchar(50), ");
            sb.append("doctorIcon varchar(200), ");
            sb.append("doctorTitle varchar(500), ");
            sb.append("doctorPhone varchar(50), ");
            sb.append("hospitalId varchar(50), ");
            sb.append("hospitalName varchar(50), ");
            sb.append("depts varchar(500)");
            sb.append(")");
            db.execSQL(sb.toString());

            db.execSQL(createDoctorsPageInfoTable());
            db.execSQL(createExpertVideosTable());
            db.execSQL(createMsgNotifyTable());
            db.execSQL(createTeamMembersConsultationsTable());
        }
        if (newVersion >= 8 && oldVersion != 8) {
            db.execSQL(createQuestionsTable());
            db.execSQL(createAnswersTable());
            db.execSQL(createCommentRecordTable());
        }
        // adviceVoices goes to consultation_info first. If that column already exists, the
        // words_info and team_members ALTERs in the same try are skipped as well.
        if (newVersion >= 9 && oldVersion != 9) {
            logger.debug("Alter table consultation_info.New version is {}.",newVersion);
            try{
                StringBuilder sb = new StringBuilder();
                sb.append("alter table consultation_info add ");
                sb.append("adviceVoices text default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceVoices text default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                // team_members from step 7 already has saveId and role, so these two ALTERs fail
                // on such a table. Because they come last in the try, their failure skips nothing
                // else.
                sb.append("alter table team_members add ");
                sb.append("saveId varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table team_members add ");
                sb.append("role varchar(50) default ''");
                db.execSQL(sb.toString());
            }catch (Exception e){
                logger.error("Alter table consultation_info.",e);
            }
        }
        // The catch logs the error and carries on, so a failed create here does not stop the later
        // steps.
        if (newVersion >= 10 && oldVersion != 10) {
            try {
                db.execSQL(createAddConsultationPicsTable());
                db.execSQL(createAddConsultationTable());
            }catch (Exception e){
                logger.error("Alter table applied_doctors.",e);
            }
        }
        // Two blocks share the step-11 guard and run back to back. Only the second one, the medias
        // ALTER, sits in a try.
        if (newVersion >= 11 && oldVersion != 11) {
            db.execSQL(createNewContactsTable());
            db.execSQL(createTwoWayConsultationsTable());
        }
        if (newVersion >= 11 && oldVersion != 11) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("alter table medias add ");
                sb.append("fileLabel varchar(20) default ''");
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Twelve ALTERs share this try and run in order. The first one that throws, for example
        // because consultation_info already has hasTransferEvent, skips every ALTER after it,
        // including all the words_info and medias ones.
        if (newVersion >= 12 && oldVersion != 12) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("alter table consultation_info add ");
                // For example, a consultation_info row inserted without hasTransferEvent reads
                // back 'false' in a file upgraded here, but NULL in a file made by onCreate, whose
                // builder sets no default.
                sb.append("hasTransferEvent varchar(10) default 'false'");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("hasTransferEvent varchar(10) default 'false'");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("sign varchar(500) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorId varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorIcon varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorName varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorPhone varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorTitle varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceHospitalId varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceHospitalName varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table words_info add ");
                sb.append("adviceDoctorDepts varchar(100) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table medias add ");
                sb.append("patientId varchar(50) default ''");
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try, so it runs whether or not the ALTERs failed. It is not inside a
            // try itself.
            db.execSQL(createConsultationDoctorsGroupTable());
        }
        // The five creates run first, outside any try. The ALTERs follow in two trys with empty
        // catches, so their failures leave no log.
        if (newVersion >= 13 && oldVersion != 13) {
            logger.debug("Alter table dicom.New version is {}.",newVersion);
            db.execSQL(createConsultationDicomTable());
            db.execSQL(createConsultationEmrMenuTable());
            db.execSQL(createConsultationEmrTable());
            db.execSQL(createDraftDoctorsTable());
            db.execSQL(createMedicalDynamicsTable());

            try {
                StringBuilder sb = new StringBuilder();
                // The COLUMN keyword is optional in SQLite, so this form does the same as the
                // plain "add" used elsewhere. With no default given, existing rows get NULL.
                sb.append("alter table medias add column compressImg varchar(500)");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table medias add consultationId varchar(50) default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table add_consultation_pics add fileSize varchar(50) default ''");
                db.execSQL(sb.toString());
            }catch (Exception e){}

            // words_info.consultationId has its own try, so an alter above that throws on a column
            // already there does not skip it.
            try {
                StringBuilder sb = new StringBuilder();
                // No default is given, so existing words_info rows get NULL for consultationId.
                sb.append("alter table words_info add column consultationId varchar(50)");
                db.execSQL(sb.toString());
            }catch (Exception e){}
        }
        // All three creates are outside any try. consultations_ids comes out with its full current
        // column list.
        if(newVersion >= 15 && oldVersion != 15) {
            logger.debug("New version is {}.",newVersion);
            db.execSQL(createAdapterMessagesTable());
            db.execSQL(createGetImFlagTable());
            db.execSQL(createConsultationsIdsTable());
        }
        if(newVersion >= 16 && oldVersion != 16) {
            logger.debug("New version is {}.",newVersion);

            // The last two alters share this try; an exception from the first skips the second.
            // videoInfo, which step 15 already creates, has its own try. The four creates run
            // after the try, so they run either way.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("alter table adapter_messages add videoInfo text default ''");
                try {
                    db.execSQL(sb.toString());
                } catch (Exception e) {}

                sb = new StringBuilder();
                sb.append("alter table msg_notify add aiUrl text default ''");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("alter table msg_notify add pushId varchar(50) default ''");
                db.execSQL(sb.toString());
            }catch (Exception e){
                e.printStackTrace();
            }

            // These four tables reach older files only through this step; fresh files get them
            // from onCreate.
            db.execSQL(createContactHospitalDataTable());
            db.execSQL(createConsultationHospitalDataTable());
            db.execSQL(createContactDoctorDataTable());
            db.execSQL(createConsultationDoctorDataTable());

        }
        // Same ALTER as the end of onCreate, but here inside a try, so a rerun on a file that
        // already has shareUrl only prints the duplicate-column error.
        if (newVersion >= 17 && oldVersion != 17) {

            try {
                db.execSQL("alter table expert_videos add shareUrl varchar(200)");

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        // The chat message and patient stores.
        if (newVersion >= 18 && oldVersion != 18) {
            // IF NOT EXISTS leaves an existing table untouched. A column later added to either
            // builder therefore reaches files that already have these tables only through a new
            // ALTER step.
            db.execSQL(createChatMessagesTable());
            db.execSQL(createPatientsTable());
        }
    }
}
