package com.ralvilin.doctor.activity.digital_ward;

import com.ralvilin.doctor.activity.digital_ward.bean.Patient;
import com.ralvilin.doctor.activity.digital_ward.bean.Tag;
import com.ralvilin.doctor.base.MvpBase;

import java.util.List;

/**
 * The WeChat-bound patient list: the screen shows the patients it is given; the presenter loads
 * them (stored copy first, then the server) and filters them by label and enrolment order.
 */
public interface WechatBindContract {

    interface View2 extends MvpBase.BaseView {
        void showPatients(List<Patient> patients);
    }

    interface Presenter extends MvpBase.Presenter<View2> {
        /** Shows the stored patients under the current filter. */
        void loadPatients();

        /** Fetches the patients from the server, stores them and shows them. */
        void refreshPatients();

        /**
         * Shows the patients carrying the tag (all when the tag or its name is empty), by bind
         * date, newest first when sortDescending.
         */
        void filterPatients(boolean sortDescending, Tag tag);

        void cancelRequests();
    }
}
