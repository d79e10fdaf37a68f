/*
 * Screen for choosing a photo and sending it. On each resume it sets the send button's click
 * listener, shows the camera area and its text, and shows the select area, all inherited from the
 * parent activity. The listener shows a toast when no bitmap is chosen, and otherwise uploads with
 * argument 1.
 */
package com.velnedor.hiLearningMobile.dc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.velnedor.hiLearningMobile.DCBeamActivity;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.eventsubject.APIEventSubject;

public class DCPictureActivity extends DCBeamActivity implements APIEventSubject<String> {
    protected View.OnClickListener sendimage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // bitmap belongs to the parent activity. While it is null, nothing is uploaded and
            // only the warning appears.
            if (bitmap == null) {
                Toast.makeText(view.getContext(), R.string.select_photo_warning, Toast.LENGTH_LONG).show();
            } else {
                uploadPicture(1);
            }
        }
    };

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        // super.onResume runs first. A view keeps one click listener, so this replaces any
        // listener set on photoSend earlier.
        photoSend.setOnClickListener(sendimage);

        cameraAreaLayout.setVisibility(View.VISIBLE);
        cameraAreaLayoutText.setVisibility(View.VISIBLE);

        showSelectArea();
    }
}
