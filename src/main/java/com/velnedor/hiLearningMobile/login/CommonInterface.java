/*
 * Shared integer message codes identifying the login pages and the PIN-code success event.
 */
package com.velnedor.hiLearningMobile.login;

public interface CommonInterface {

    int MSG_SENDER_CLASSROOM_PAGE = 999103;
    int MSG_SENDER_PINCODE_PAGE = 999104;
    int MSG_SENDER_AUTHENTICATION_PAGE = 999105;
    int GET_PINCODE_SUCCESS = 999106;

}
