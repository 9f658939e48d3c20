/*
 * Holds a user's compound identifier, full name and client, as getUserList reads them from the
 * users table or as Global builds the current user from settings.
 */
package com.obrovio.data.services.users;

public class UserContract {

    private String mCompoundUser;
    private String mFullUserName;
    private String mClient;

    public UserContract(String compoundUser, String fullUserName, String client) {
        mCompoundUser = compoundUser;
        mFullUserName = fullUserName;
        mClient = client;
    }

    public String getCompoundUser() {
        return mCompoundUser;
    }

    public String getFullUserName() {
        return mFullUserName;
    }

    public String getClient() {
        return mClient;
    }
}
