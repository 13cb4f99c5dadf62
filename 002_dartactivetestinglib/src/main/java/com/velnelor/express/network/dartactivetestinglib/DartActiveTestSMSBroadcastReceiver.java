/*
 * Turns platform SMS broadcasts into app-internal broadcasts carrying a serialized DartSMS. A
 * sent-status broadcast has its DartSMS read from the extra, its event type set from the result
 * code, and is re-sent under the internal sent action. An incoming SMS is rebuilt from its PDUs;
 * only a body that starts with the DART identifier is kept, is hidden from later receivers, and is
 * re-sent under the internal received action. Sent results and incoming SMS are the only two
 * actions handled; any other action is logged and dropped.
 */
package com.velnelor.express.network.dartactivetestinglib;

import com.velnelor.express.network.dart.codec.types.SMSEventType;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class DartActiveTestSMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(getClass().getSimpleName(), "Received Intent: " + intent.getAction());

        // The extra holds the text produced by DartSMS.toSmsMessage; a missing or unparsable extra
        // gives null and nothing is re-broadcast.
        if (intent.getAction().equals(DartActiveTestConstants.DART_SMS_SENT_BROADCAST)) {
            DartSMS message = DartSMS.getDartSmsFromMessage(intent.getStringExtra(DartSMS.DART_IDENTIFIER));
            if (message != null) {
                // Set first so any result code not matched by the switch leaves the type as
                // UNKNOWN.
                message.setType(SMSEventType.UNKNOWN);
                switch (this.getResultCode()) {
                    case Activity.RESULT_OK:
                        message.setType(SMSEventType.MESSAGE_SENT_DLR);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        message.setType(SMSEventType.MESSAGE_FAILED_GENERIC_FAILURE);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        message.setType(SMSEventType.MESSAGE_FAILED_RADIO_OFF);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        message.setType(SMSEventType.MESSAGE_FAILED_NULL_PDU);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        message.setType(SMSEventType.MESSAGE_FAILED_NO_SERVICE);
                        break;
                }

                Intent localIntent = new Intent();
                localIntent.setAction(DartActiveTestConstants.INTERNAL_DART_SMS_SENT_BROADCAST);
                // Restricting the intent to this app's package keeps the internal broadcast from
                // reaching other apps.
                localIntent.setPackage(context.getPackageName());
                localIntent.putExtra(DartSMS.DART_IDENTIFIER, message.toSmsMessage());
                context.sendBroadcast(localIntent);
            }
        } else if (intent.getAction().equals(DartActiveTestConstants.SMS_RECEIVED_BROADCAST)) {
            DartSMS message = getDartSMSFromBundle(intent.getExtras());

            if (message != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(DartActiveTestConstants.INTERNAL_DART_SMS_RECEIVED_BROADCAST);
                localIntent.setPackage(context.getPackageName());
                localIntent.putExtra(DartSMS.DART_IDENTIFIER, message.toSmsMessage());
                context.sendBroadcast(localIntent);
            }
        }
    }

    /**
     * Joins all PDUs of a possibly multipart SMS in order into one body, returning a DartSMS only
     * when that body starts with the DART identifier. A bundle without "pdus", or a bad PDU,
     * throws inside the try; the exception is printed and the body stays null, so the method
     * returns null.
     */
    public DartSMS getDartSMSFromBundle(final Bundle bundle) {
        SmsMessage[] msgs = null;
        String messageBody = null;
        String phoneNumber = null;

        if (bundle != null) {
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // Overwritten on each part, so the sender kept is the one from the last PDU.
                    phoneNumber = msgs[i].getOriginatingAddress();

                    if (messageBody == null) {
                        messageBody = msgs[i].getMessageBody();
                    } else {
                        messageBody += msgs[i].getMessageBody();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (messageBody != null && messageBody.startsWith(DartSMS.DART_IDENTIFIER)) {
            // Only DART messages stop the broadcast; when it is ordered, lower-priority receivers
            // such as the inbox never see them.
            abortBroadcast();
        } else {
            return null;
        }

        // Convert to Dart SMS and re-broadcast after put phone number/sender into extracted dartsms
        DartSMS message = DartSMS.getDartSmsFromMessage(messageBody);
        // The sender is filled in only for INITIATE messages whose getSender gives "", which
        // covers a stored sender that is empty or not a global phone number.
        if (message != null && message.getType() == SMSEventType.INITIATE && message.getSender().length() == 0) {
            message.setSender(phoneNumber);
        }

        return message;
    }
}
