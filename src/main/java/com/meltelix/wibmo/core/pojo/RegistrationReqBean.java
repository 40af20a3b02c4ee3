package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class RegistrationReqBean implements Serializable {
    static final long serialVersionUID = 1L;

    private String dobYYYYMMDD;
    private String emailID;
    private String firstName;
    private String lastName;
    private String mbOtp;
    private String middleName;
    private String mobile;
    private String password;
    private String referralCode;
    private String secretAnswer;
    private String secretQuestion;
    private String userPhoto;
    private WibmoProgram wibmoProgram;
    private boolean trustDevice;
    private String invitationCode;
    private String invitedAddress;
    private String name;

    public String getDobYYYYMMDD() {
        return dobYYYYMMDD;
    }

    public void setDobYYYYMMDD(String dobYYYYMMDD) {
        this.dobYYYYMMDD = dobYYYYMMDD;
    }

    public String getEmailID() {
        return emailID;
    }

    public void setEmailID(String emailID) {
        this.emailID = emailID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMbOtp() {
        return mbOtp;
    }

    public void setMbOtp(String mbOtp) {
        this.mbOtp = mbOtp;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getSecretAnswer() {
        return secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public WibmoProgram getWibmoProgram() {
        return wibmoProgram;
    }

    public void setWibmoProgram(WibmoProgram wibmoProgram) {
        this.wibmoProgram = wibmoProgram;
    }

    public boolean isTrustDevice() {
        return trustDevice;
    }

    public void setTrustDevice(boolean trustDevice) {
        this.trustDevice = trustDevice;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public String getInvitedAddress() {
        return invitedAddress;
    }

    public void setInvitedAddress(String invitedAddress) {
        this.invitedAddress = invitedAddress;
    }

    public String getName() {
        return name;
    }

    /** The full name as typed: its first word is the first name, its last word the last name, any words between the middle name. */
    public void setName(String name) {
        this.name = name;
        String[] words = name.trim().split("\\s+");
        firstName = words[0].isEmpty() ? null : words[0];
        lastName = words.length > 1 ? words[words.length - 1] : null;
        middleName = words.length > 2 ? name.trim().substring(words[0].length(), name.trim().length() - lastName.length()).trim() : null;
    }
}
