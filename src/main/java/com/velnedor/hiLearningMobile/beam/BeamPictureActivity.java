/*
 * Reuses the DCBeamActivity screen for sending an already chosen picture. On each resume it hides
 * the camera area and attaches a send listener to photoSend. The listener shows a warning when no
 * bitmap is loaded, and otherwise uploads with type 2. Dispatch results go straight to the
 * parent's handlers.
 */
package com.velnedor.hiLearningMobile.beam;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velnedor.hiLearningMobile.DCBeamActivity;
import com.velnedor.hiLearningMobile.R;

public class BeamPictureActivity extends DCBeamActivity {

    protected View.OnClickListener sendimage = new View.OnClickListener() {

        public void onClick(View v) {

            if (bitmap == null) {
                Toast.makeText(v.getContext(), R.string.select_photo_warning,
                        Toast.LENGTH_LONG).show();
            } else {
                uploadPicture(2);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    protected void onResume() {
        super.onResume();
        // The listener is set after super.onResume(), so it replaces any listener attached to
        // photoSend earlier in the resume sequence.
        photoSend.setOnClickListener(sendimage);
        cameraAreaLayout.setVisibility(View.GONE);
        cameraAreaLayoutText.setVisibility(View.GONE);

    }
    @Override
    public void onDispatchSuccessful(String message){
        super.onDispatchSuccessful(message);
    }

    @Override
    public void onDispatchError(Exception exception){
        super.onDispatchError(exception);
    }
}
