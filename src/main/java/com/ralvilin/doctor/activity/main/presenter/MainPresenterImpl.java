package com.ralvilin.doctor.activity.main.presenter;

import com.ralvilin.doctor.activity.contacts.consultation.ContactsLoader;
import com.ralvilin.doctor.activity.conversation.bean.PushNotify;
import com.ralvilin.doctor.activity.main.MainContract;

import java.util.List;

/**
 * HomeActivity's presenter: loads the data behind the tabs' badges and hands it to the view. The
 * discovery point is worked out by the view itself; the home point is set when a message on the
 * home list is still unread.
 */
public class MainPresenterImpl implements MainContract.MainPresenter {

    private MainContract.MainView view;

    @Override
    public void attachView(MainContract.MainView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Loads the contacts (the new-contact count arrives through their pushes) and refreshes the
     * discovery point.
     */
    @Override
    public void loadData() {
        ContactsLoader.getInstance().loadContacts();
        if (view != null) {
            view.showDiscoverRedPoint();
        }
    }

    /**
     * hasNew shows the home point at once; otherwise the stored home messages are read on a worker
     * thread and the point shows while any of them is unread.
     */
    @Override
    public void loadMainPoint(final boolean hasNew) {
        final MainContract.MainView target = view;
        if (target == null) {
            return;
        }
        if (hasNew) {
            target.showMainPoint(true);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean unread = false;
                List<PushNotify> notifies = HomePresenterImpl.queryHomeNotifies();
                for (PushNotify notify : notifies) {
                    if (!notify.localRead) {
                        unread = true;
                        break;
                    }
                }
                target.showMainPoint(unread);
            }
        }).start();
    }
}
