/*
 * Extends the login activity with a method that pushes a new classroom fragment into the fragment
 * layout and a setter that stores a callback of the nested interface type.
 */
package com.velnedor.hilearning_mobile_02.login;

import android.support.v4.app.FragmentTransaction;

import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.login.ClassroomFragment;
import com.velnedor.hiLearningMobile.login.LoginActivity;

public class LoginTestActivity extends LoginActivity {

    private LoginTestCallback mCallback;

    public void showFragment(){
        ClassroomFragment mFragment = new ClassroomFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentLayout,mFragment ,"CLASSROOM_FRAGMENT" );
        // Adding the transaction to the back stack lets the back button pop the classroom fragment
        // off again.
        transaction.addToBackStack("CLASSROOM_FRAGMENT");
        transaction.commit();
    }

    public void setLoginCallback(LoginTestCallback loginCallback){
        mCallback = loginCallback;
    }

    public interface LoginTestCallback{
        void onHandleResponseCalled(String message);
    }
}
