/*
 * Base class for page fragments that ties an optional ad view to the fragment lifecycle, holds
 * back handler messages while the page is paused, and shows dialogs through the fragment manager
 * under the tag "dialog-" plus the id. Subclasses implement handleMessage and send work to
 * messageHandler; messages that arrive while paused are copied and delivered in arrival order on
 * the next onResume. Dialog ids reach onCreateDialog, where only DIALOG_WAITING is built here.
 * That waiting dialog needs Back twice within three seconds to run its exit action.
 */
package pl.garnevio.literaxx.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.views.dialogs.DialogAdapter;

public abstract class PageFragment extends Fragment {
    /**
     * Records every tag passed through showDialog so hideAllDialogs dismisses only those dialogs;
     * a tag stays recorded after its dialog is dismissed.
     */
    private final Set<String> shownDialogTags = new HashSet<String>();

    @SuppressLint("HandlerLeak")
    protected final PausableHandler messageHandler = new PausableHandler();
    protected boolean actionsDisabled = false;

    protected MainMenu parentActivity;
    protected AdView adView;

    protected static final int DIALOG_WAITING = 1;

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        messageHandler.pause();

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        actionsDisabled = false;
        // resume runs the queued messages right away, after actionsDisabled is cleared, so
        // handlers see the page as usable.
        messageHandler.resume();

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * An existing fragment with the same tag is reused rather than a second one being created; one
     * whose dialog still shows is left as it is.
     */
    protected void showDialog(int dialogId) {
        DialogFragment fragment = findDialogFragment(dialogId);

        if (fragment == null) {
            fragment = new DialogAdapter(dialogId);
        } else if (fragment.getDialog() != null && fragment.getDialog().isShowing()) {
            return;
        }

        String tag = dialogIdToTag(dialogId);
        shownDialogTags.add(tag);
        fragment.show(getFragmentManager(), tag);
    }

    /**
     * Any DialogFragment whose tag was once recorded is dismissed, whoever added it; getFragments
     * may return null, which is treated as no fragments.
     */
    protected void hideAllDialogs() {
        List<Fragment> fragments = getFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment && shownDialogTags.contains(fragment.getTag())) {
                    ((DialogFragment)fragment).dismiss();
                }
            }
        }
    }

    protected DialogFragment findDialogFragment(int dialogId) {
        // Gives null both when the fragment is not attached (no fragment manager) and when no
        // fragment has the tag.
        return getFragmentManager() == null ? null : (DialogFragment) getFragmentManager().findFragmentByTag(dialogIdToTag(dialogId));
    }

    private static String dialogIdToTag(int dialogId) {
        return "dialog-" + dialogId;
    }

    protected abstract void handleMessage(Message msg);

    /**
     * Each message is recycled after handling because PausableHandler queued its own copy;
     * clearing the list afterwards keeps recycled messages from being delivered again on a later
     * resume.
     */
    protected void handleMessages(List<Message> messages) {
        for (Message msg : messages) {
            handleMessage(msg);
            msg.recycle();
        }
        messages.clear();
    }

    /**
     * Subclasses handle their other ids and fall back here; for the waiting dialog a second Back
     * press finishes the parent activity.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WAITING:
               return createWaitingDialog(R.string.back_again_to_exit, new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.finish();
                    }
                });
            default:
                throw new IllegalArgumentException("Unknown dialog id: " + id);
        }
    }

    public void onPrepareDialog(int id, Dialog dialog) {
    }

    public void onDismissDialog(int id, Dialog dialog) {
    }

    protected Dialog createWaitingDialog(final int backMessage, final Runnable exitAction) {
        String message = getString(R.string.waiting_message);
        ProgressDialog dialog = new ProgressDialog(parentActivity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // Back must be pressed twice within a short time to run the exit action
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Instance field, so each dialog built here keeps its own double-press state.
            private boolean wasBackPressedRecently = false;

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only key-down events count, and returning true consumes Back so the dialog is
                // not cancelled. Example: a press at 0 s shows the toast, and a press at 2 s runs
                // the exit action. If the second press comes at 4 s, the flag was cleared at 3 s,
                // so it shows the toast again.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (wasBackPressedRecently) {
                        exitAction.run();
                    } else {
                        wasBackPressedRecently = true;
                        Toast.makeText(parentActivity, backMessage, Toast.LENGTH_SHORT).show();
                        // Handler() binds to the calling thread's looper, so the reset runs on the
                        // thread that received the key event.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wasBackPressedRecently = false;
                            }
                        }, 3000);
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    protected void dismissWaitingDialog() {
        // Posting defers the lookup and dismissal to a later pass of the current looper, so a
        // dialog shown just before this call can still be found.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                DialogFragment dialog = findDialogFragment(DIALOG_WAITING);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    // Holds back messages while the fragment is paused and delivers them on resume
    private class PausableHandler extends Handler {
        /**
         * Starts false, so messages sent before the first onResume are queued too.
         */
        private boolean isResumed;
        private List<Message> waitingMessages = new ArrayList<>();

        public void pause() {
            isResumed = false;
        }

        public void resume() {
            isResumed = true;
            handleMessages(waitingMessages);
        }

        @Override
        public void handleMessage(Message msg) {
            if (isResumed) {
                PageFragment.this.handleMessage(msg);
            } else {
                // Message.obtain copies the message because the looper recycles the original once
                // this method returns.
                waitingMessages.add(Message.obtain(msg));
            }
        }
    }
}
