package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;
import java.util.Date;

/** Server data, mapped by Gson. */
public class LoginResponse extends WibmoResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private String aesKeyForDevice;
    private String appUpdateUrl;
    private String availableBankListUpdateTime;
    private String currentTrustedPhone;
    private String customerId;
    private String customerIdSetStatus;
    private String firstName;
    private int forceAction;
    private String forceActionMsg;
    private String gcmB64Hash;
    private String inflowUpdateTime;
    private Date lastLoginTime;
    private String lastName;
    private String middleName;
    private String outflowUpdateTime;
    private int p2MerchantStatus;
    private String profilePicAuthKey;
    private String publicKeyForDevice;
    private String simProofValidationStatus;
    private boolean simValidationEnabled;
    private String simValidationToPhoneNumbers;
    private String tempToken;
    private UnclaimedFund[] unClaimedFunds;
    private int userAccessDataType;
    private UserBankAccountAssociation[] userBankAc;
    private String userDfLastUpdatedTime;
    private String userId;
    private String userSfLastUpdatedTime;
    private String userToken;
    private String[] usersMobile;
    private boolean deviceTrusted;
    private boolean gcmRegistered;
    private boolean hostDown;
    private boolean isForce;

    public String getAesKeyForDevice() {
        return aesKeyForDevice;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public String getAvailableBankListUpdateTime() {
        return availableBankListUpdateTime;
    }

    public String getCurrentTrustedPhone() {
        return currentTrustedPhone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerIdSetStatus() {
        return customerIdSetStatus;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getForceAction() {
        return forceAction;
    }

    public void setForceAction(int forceAction) {
        this.forceAction = forceAction;
    }

    public String getForceActionMsg() {
        return forceActionMsg;
    }

    public String getGcmB64Hash() {
        return gcmB64Hash;
    }

    public String getInflowUpdateTime() {
        return inflowUpdateTime;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getOutflowUpdateTime() {
        return outflowUpdateTime;
    }

    public int getP2MerchantStatus() {
        return p2MerchantStatus;
    }

    public String getProfilePicAuthKey() {
        return profilePicAuthKey;
    }

    public String getPublicKeyForDevice() {
        return publicKeyForDevice;
    }


    public String getSimProofValidationStatus() {
        return simProofValidationStatus;
    }

    public boolean getSimValidationEnabled() {
        return simValidationEnabled;
    }

    public String getSimValidationToPhoneNumbers() {
        return simValidationToPhoneNumbers;
    }

    public String getTempToken() {
        return tempToken;
    }

    public UnclaimedFund[] getUnClaimedFunds() {
        return unClaimedFunds;
    }

    public int getUserAccessDataType() {
        return userAccessDataType;
    }

    public UserBankAccountAssociation[] getUserBankAc() {
        return userBankAc;
    }

    public String getUserDfLastUpdatedTime() {
        return userDfLastUpdatedTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserSfLastUpdatedTime() {
        return userSfLastUpdatedTime;
    }

    public String getUserToken() {
        return userToken;
    }

    public String[] getUsersMobile() {
        return usersMobile;
    }

    public boolean isDeviceTrusted() {
        return deviceTrusted;
    }

    public boolean isGcmRegistered() {
        return gcmRegistered;
    }

    public boolean isHostDown() {
        return hostDown;
    }

    public boolean isIsForce() {
        return isForce;
    }
}
