/*
 * Runs a sleep timer: the user enters a number of minutes and an alarm broadcasts the schedule
 * stop action when they pass. The same action is received here while the fragment is resumed, to
 * put the buttons back to idle, and AppPreferences keeps a schedule flag so onResume can catch an
 * alarm that fired while paused. sleepActive holds the state in memory; bindData, onClick and
 * resetSleepState set the start button, cancel button and minute field to match it. The receiver
 * is registered in onResume and unregistered in onPause.
 */
package com.jalmevik.tube.player.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.EditText;

import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.KeyboardUtils;
import com.norledor.base.utils.ToastUtils;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.media_controller.PlaybackControl;

public class SleepModeFragment extends BaseFragment implements View.OnClickListener, PlaybackControl {

    private EditText minuteInput;

    private AppCompatButton startButton;

    private AppCompatButton cancelButton;

    /**
     * True from a successful start until cancel or the stop broadcast; bindData uses it to pick
     * which button is enabled.
     */
    private boolean sleepActive;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sleep_mode;
    }

    @Override
    protected void initViews(View view) {
        startButton = view.findViewById(R.id.start_sleep_btn);

        startButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.cancel_sleep_btn);

        cancelButton.setOnClickListener(this);

        minuteInput = view.findViewById(R.id.minute_editText);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStopReceiver();

        // An alarm that fired while paused was heard by the player service, which stored the
        // schedule as off.
        if (sleepActive && !AppPreferences.getInstance(activity).getScheduleState()) {
            resetSleepState();
        }
    }

    @Override
    protected void bindData(View view) {
        // Restores the button and field states from the in-memory flag when the view is bound
        // again.
        if (sleepActive) {
            setButtonInactive(startButton);
            setButtonActive(cancelButton);

            minuteInput.setEnabled(false);
        } else {
            setButtonInactive(cancelButton);
            setButtonActive(startButton);
        }
    }

    private void registerStopReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop");

        activity.registerReceiver(stopReceiver, filter);
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.setExtrasClassLoader(this.getClass().getClassLoader());

            if ("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop".equals(action)) {
                resetSleepState();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Matches the register in onResume, so the receiver is only on while the fragment is
        // resumed.
        activity.unregisterReceiver(stopReceiver);
    }

    public static SleepModeFragment newInstance() {
        return new SleepModeFragment();
    }

    @Override
    public void onClick(View v) {
        KeyboardUtils.hideKeyboard(activity, minuteInput);

        switch (v.getId()) {
            case R.id.start_sleep_btn:
                if (!sleepActive) {
                    try {
                        // Empty or non-numeric text throws here, skipping the alarm, the flag and
                        // all UI changes below.
                        int minutes = Integer.parseInt(minuteInput.getText().toString());
                        scheduleStop(minutes);
                        // The flag is stored only after the alarm has been scheduled.
                        AppPreferences.getInstance(activity).setScheduleState(true);
                    } catch (Exception e) {
                        e.printStackTrace();

                        ToastUtils.showToast(activity, "Please enter minute number");

                        break;
                    }

                    setButtonActive(cancelButton);

                    setButtonInactive(startButton);

                    sleepActive = true;

                    minuteInput.setEnabled(false);
                }

                break;
            case R.id.cancel_sleep_btn:
                if (sleepActive) {
                    resetSleepState();

                    // The UI is reset first, then the pending alarm is removed.
                    cancelScheduledStop();
                }

                break;
        }
    }

    private void resetSleepState() {
        setButtonActive(startButton);

        setButtonInactive(cancelButton);

        minuteInput.setText("");

        minuteInput.setEnabled(true);

        sleepActive = false;
    }

    private void setButtonInactive(AppCompatButton button) {
        button.setSupportBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.grey_500));

        button.setEnabled(false);
    }

    private void setButtonActive(AppCompatButton button) {
        button.setSupportBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.main_color));

        button.setEnabled(true);
    }

    // Broadcasts the stop action after the given number of minutes
    private void scheduleStop(int delayMinutes) {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // The action string is the one stopReceiver filters on, so the fragment hears its own
        // alarm.
        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop");

        // Request code 0 and an equal intent are used again in cancelScheduledStop, so both build
        // a matching PendingIntent and cancel reaches this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);

        // RTC uses wall clock time and does not wake the device. For 30 minutes the delay is 30 *
        // 60 * 1000 = 1,800,000 ms from now.
        am.set(AlarmManager.RTC, (System.currentTimeMillis() + delayMinutes * 60 * 1000), pendingIntent);
    }

    private void cancelScheduledStop() {
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.jalmevik.tube.mp3.playeraction.schedule.controller.stop");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);

        // Removes any alarm set with a matching PendingIntent; with none set it does nothing.
        am.cancel(pendingIntent);
    }
}
