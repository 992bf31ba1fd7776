/*
 * Bound service that turns one survey answer from a client into a report. The binder copies the
 * ids, rating, free text and trimmed note into an EnvironmentInfo and sends it through an
 * EventSender under a CORE_X_REPORT instruction. The SDK is initialised in onCreate, before any
 * bind is served.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import sdk.core.app.measurement.EventSender;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import app.device.state.EnvironmentInfo;
import app.sdk.SdkBootstrap;
import app.service.SurveyApi;

public class SurveyService extends Service {
    public SurveyApi.Stub surveyBinder = new SurveyApi.Stub() {
        @Override
        public void submitSurvey(String surveyId, String answerId, String freeText, String note, int rating) {
            EnvironmentInfo environmentInfo = new EnvironmentInfo();
            // A null or empty note becomes null, and any other note is trimmed, so a note made
            // only of spaces becomes an empty string.
            String trimmedNote = TextUtils.isEmpty(note)?null:note.trim();
            // Validation result is not used; the report is sent regardless.
            if (surveyId != null && !surveyId.isEmpty() && answerId != null && !answerId.isEmpty() && rating > 0 && freeText != null) {
                freeText.isEmpty();
            }
            environmentInfo.surveyId = surveyId;
            environmentInfo.answerId = answerId;
            environmentInfo.rating = rating;
            // freeText is stored exactly as received, untrimmed and possibly null.
            environmentInfo.freeText = freeText;
            environmentInfo.note = trimmedNote;
            // The third argument is true; in the speed test this position carries the isCancelable
            // flag.
            Instruction instruction = new Instruction("meteor-qoe", InstructionType.CORE_X_REPORT, true);
            new EventSender(environmentInfo).send(instruction);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.surveyBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkBootstrap.init(this);
    }
}
