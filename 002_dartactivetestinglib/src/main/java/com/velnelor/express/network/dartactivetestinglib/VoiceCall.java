/*
 * Runs a repeated outgoing voice-call test. makeCall stores the parameters and starts a TestRunner
 * thread that dials, waits callDuration plus one second, then hangs up a still-active call and
 * counts it as passed. A PhoneStateListener, registered in the constructor, reports offhook,
 * dropped and normally ended calls to the VoiceCallListener. Hang-ups are posted to a Handler
 * bound to the constructing thread's Looper. stopVoiceTest unregisters the listener and sets
 * testStopped, which ends the runner loop.
 */
package com.velnelor.express.network.dartactivetestinglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Random;

public class VoiceCall {
    private VoiceCallListener listener;
    private TelephonyManager telephonyManager;
    private Handler handler = new Handler();

    private TestRunner testRunner;

    /**
     * Random per-instance value used only in the stop log line to tell instances apart.
     */
    private int identifier = new Random().nextInt();

    public VoiceCall(VoiceCallListener listener, boolean enabled) {
        this.listener = listener;
        this.enabled = enabled;
        telephonyManager = (TelephonyManager) this.listener.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // phoneStateListener is a field initializer, so it is already built when this constructor
        // body runs, even though it is declared further down.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopVoiceTest() {
        Log.d(getClass().getSimpleName(), "this.stopVoiceTest()... identifier: " + identifier);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        testStopped = true;
        if (isCallActive()) {
            hangUpCall();
        }
    }

    private String phoneNumber;
    private Activity activity;

    private int numberOfCalls;
    private int callsMade;
    private int passedCalls;
    private int callDuration;
    private Date callStartTime;
    /**
     * Pause in seconds after each hang-up; zero or negative falls back to 5 seconds in the runner.
     */
    public int durationBetweenCalls = 0;

    private Date callEndTime;

    private boolean enabled;

    public int getNumberOfPassedCall() {
        return passedCalls;
    }

    public int getNumberOfCalls() {
        return numberOfCalls;
    }

    public int getCallDuration() {
        return callDuration;
    }

    /**
     * Volatile because stopVoiceTest and makeCall write it on the caller's thread while the runner
     * thread reads it.
     */
    private volatile boolean testStopped = false;

    public boolean isCallActive() {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public boolean isTestFinished() {
        if (testRunner == null) return false;
        // Both conditions are needed: all calls dialed and the current runner's final bookkeeping
        // done.
        if (callsMade >= numberOfCalls && testRunner.finished) {
            return true;
        } else return false;

    }

    public int getCallTimeRemaining() {
        // callDuration is in seconds and the elapsed time is in milliseconds, e.g. 30 - 12500 /
        // 1000 = 18 seconds left.
        return (int) (callDuration - getCurrentCallTime() / 1000);
    }

    /**
     * Milliseconds: 0 before any dial, live elapsed time while a call is active, the start-to-end
     * span once idle, and 0 if idle with no recorded end.
     */
    public long getCurrentCallTime() {
        long currentTime = 0;
        if (callStartTime == null) {
            currentTime = 0;
        } else {
            if (isCallActive()) {
                currentTime = new Date().getTime() - callStartTime.getTime();
            } else {
                if (callEndTime != null) {
                    currentTime = callEndTime.getTime() - callStartTime.getTime();
                } else {
                    currentTime = 0;
                }
            }
        }
        return currentTime;
    }

    public boolean hasMadeCall() {
        return callsMade > 0;
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callEndTime = null;
                    listener.onCallStateOffhook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only stamps an end after a dial, so idle events before the test give no
                    // duration.
                    if (hasMadeCall()) {
                        callEndTime = new Date();
                    }
                    // A drop is an idle before the full duration while the runner still marks a
                    // call in progress, e.g. idle at 12000 ms with callDuration 30 (30000 ms).
                    if (getCurrentCallTime() < callDuration * 1000 && testRunner.callInProgress && hasMadeCall()) {
                        Log.d(VoiceCall.this.getClass().getSimpleName(), "CALL DROPPED: " + getCurrentCallTime() / 1000 + " seconds in the call");
                        listener.onCallDrop();
                        listener.onCallStateIdle(false);
                    } else if (getCurrentCallTime() > 0) {
                        Log.d(VoiceCall.this.getClass().getSimpleName(), "CALL ENDED NORMALLY: " + getCurrentCallTime() / 1000 + " seconds in the call");
                        listener.onCallStateIdle(true);
                    }
                    break;
            }
        }
    };

    Runnable hangUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Stamping the end before ending the call fixes the measured duration at the hang-up
            // moment.
            callEndTime = new Date();
            endCallReflectively();
        }
    };

    Runnable callRunnable = new Runnable() {
        @Override
        public void run() {
            placeCall(activity, numberOfCalls, callDuration, phoneNumber);
        }
    };

    /**
     * Resets counters and flags, then marks any earlier runner interrupted; that runner exits at
     * its next loop check without reporting completion.
     */
    public void makeCall(Activity activity, int numberOfCalls, int callDuration, String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.numberOfCalls = numberOfCalls;
        this.activity = activity;
        callsMade = 0;
        passedCalls = 0;
        this.callDuration = callDuration;
        callStartTime = null;
        testStopped = false;

        if (testRunner != null) {
            testRunner.interrupted = true;
            if (isCallActive()) {
                hangUpCall();
            }
        }

        testRunner = createTestRunner();
        new Thread(testRunner).start();
    }

    private void placeCall(Activity activity, int numberOfCalls, int callDuration, String dialNumber) {
        try {
            String uri = "tel:" + Uri.encode(phoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; any
            // exception such as a missing CALL_PHONE permission is caught and printed.
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                listener.getContext().startActivity(intent);
            } else {
                // Request code 501 is what the activity receives back in onActivityResult.
                activity.startActivityForResult(intent, 501);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hangUpCall() {
        if (isCallActive()) {
            // Posting moves the hang-up off the runner thread onto the handler's thread.
            handler.post(hangUpRunnable);
        }
    }

    // Ends the active call through the hidden ITelephony interface obtained via reflection.
    private void endCallReflectively() {
        try {

            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";

            Class telephonyClass;
            Class telephonyStubClass;
            Class serviceManagerClass;
            Class serviceManagerNativeClass;

            Method telephonyEndCall;
            Method getService;
            Method serviceManagerAsInterface;

            Object serviceManagerNativeObject;
            Object telephonyObject;
            IBinder telephonyBinder;

            telephonyClass = Class.forName(telephonyName);
            // Takes the first nested class of the interface and uses it as the Stub that supplies
            // asInterface.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);

            getService = serviceManagerClass.getMethod("getService", String.class);
            serviceManagerAsInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerNativeObject = serviceManagerAsInterface.invoke(null, tmpBinder);
            // The phone service binder is wrapped by the Stub's asInterface, and endCall is
            // invoked on the result.
            telephonyBinder = (IBinder) getService.invoke(serviceManagerNativeObject, "phone");
            Method telephonyAsInterface = telephonyStubClass.getMethod("asInterface", IBinder.class);
            telephonyObject = telephonyAsInterface.invoke(null, telephonyBinder);

            telephonyEndCall = telephonyClass.getMethod("endCall");

            telephonyEndCall.invoke(telephonyObject);

        } catch (Exception ex) {
            // Any failure here is only printed, so the call can stay up.
            ex.printStackTrace();
        }
    }

    private TestRunner createTestRunner() {
        return new TestRunner();
    }

    /**
     * Its flags are volatile because makeCall and the phone-state callback read or write them from
     * other threads.
     */
    class TestRunner implements Runnable {
        volatile boolean interrupted = false;
        volatile boolean callInProgress = false;
        volatile boolean finished = false;
        @Override
        public void run() {
            Log.d(VoiceCall.this.getClass().getSimpleName(), "Wait " + callDuration + " + 1 seconds then hangup the call");
            interrupted = false;
            callInProgress = false;
            finished = false;
            try {
                // Example with 2 calls of 10 s: dial 1, sleep 11 s, active so passed 1, hang up,
                // pause; dial 2, sleep 11 s; loop exits at callsMade 2; the post-loop check counts
                // passed 2.
                while (callsMade < numberOfCalls && !testStopped) {
                    if (interrupted) {
                        Log.d(VoiceCall.this.getClass().getSimpleName(), "This Runnable is interrupted, exiting...");
                        break;
                    }
                    if (isCallActive()) {
                        passedCalls++;
                        hangUpCall();
                        callInProgress = false;
                        Thread.sleep((durationBetweenCalls > 0) ? durationBetweenCalls * 1000 : 5 * 1000);
                        continue;
                    }
                    // Set before dialing so an idle arriving during the wait counts as a drop.
                    callInProgress = true;
                    callsMade++;
                    callStartTime = new Date();
                    // Dialing on its own thread lets the duration timer start immediately.
                    new Thread(callRunnable).start();
                    Thread.sleep((callDuration + 1) * 1000);
                }
                callInProgress = false;
            } catch (Exception e) {
                e.printStackTrace();
                callInProgress = false;
            }
            // An interrupted runner skips the completion callback, but still sets finished.
            if (!interrupted) {
                if (isCallActive()) {
                    passedCalls++;
                    hangUpCall();
                }
                listener.onVoiceCallTestFinished();
            }
            finished = true;
        }
    }
}
