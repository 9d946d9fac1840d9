/*
 * Plain value holder for one user record. UserActivity fills userkey with a hashed password or an
 * empty string, and userauthorisation with the encoded login key.
 */
package de.dortedex.lpsmanager;

public class UserMemo {

    private String username;
    private String userkey;
    private String userauthorisation;
    private int userstate;
    private int userid;

    /**
     * The id comes first here, although the fields list it last.
     */
    public UserMemo(int userid, String username,String userkey, String userauthorisation, int userstate) {
        this.username = username;
        this.userkey = userkey;
        this.userauthorisation = userauthorisation;
        this.userstate = userstate;
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public String getUserKey() {
        return userkey;
    }

    public void setUserKey(String userkey) {
        this.userkey = userkey;
    }

    public String getUserAuthorisation() {
        return userauthorisation;
    }

    public void setUserAuthorisation(String userauthorisation) {
        this.userauthorisation = userauthorisation;
    }

    public int getUserState() {
        return userstate;
    }

    public void setUserState(int userstate) {
        this.userstate = userstate;
    }

    public int getUserId() {
        return userid;
    }

    public void setUserId(int userid) {
        this.userid = userid;
    }

    @Override
    public String toString() {
        // Tilde-delimited, starting and ending with "~"; id 423 named "anna" with state 1 gives
        // "~423~anna~<key>~<auth>~1~".
        String output = "~" + userid + "~" + username + "~" + userkey + "~" + userauthorisation +  "~" + userstate + "~";
        return output;
    }
}
