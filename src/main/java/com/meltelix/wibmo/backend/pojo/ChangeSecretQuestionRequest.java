package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class ChangeSecretQuestionRequest implements Serializable {
    static final long serialVersionUID = 1L;

    private String password;
    private String salt;
    private String secretAnswer;
    private String secretQuestion;
    private ClientInfo clientInfo;
    private SimAndDeviceData simAndDeviceData;
    private String username;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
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

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
