/*
 * Runs an OAuth request-token, verifier and access-token flow, then posts messages or adds friends
 * on a microblog service. A caller first calls getRequestToken, which builds the shared oauth and
 * oAuthService objects and returns the authorize URL to show the user. When the user supplies the
 * verifier, getAccessToken exchanges it and stores the access token, its secret and the account
 * name. publishMsg and createfriends then send requests through T_API using check(oauth). Both
 * judge success by whether the response text contains "msg":"ok".
 */
package qq;

import qq.api.OAuthService;
import qq.api.T_API;
import qq.beans.Account;
import qq.beans.OAuth;
import qq.utils.OAuthClient;

public class QQWeibo {
    
    private String customKey;
    
    private String customSecrect;
    
    private String oauth_token;
    
    private String oauth_token_secret;
    
    private String access_token;
    
    private String access_token_secret;
    
    private String verify;
    
    private String userId;
    
    private OAuthService oAuthService;
    
    public OAuthClient auth = null;
    
    public OAuth oauth = null;
    
    public QQWeibo(String customKey,String customSecrect){
        this.customKey = customKey;
        this.customSecrect = customSecrect;
    }
    
    
    
    public String getCustomKey() {
        return customKey;
    }
    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }
    public String getCustomSecrect() {
        return customSecrect;
    }
    public void setCustomSecrect(String customSecrect) {
        this.customSecrect = customSecrect;
    }
    public String getOauth_token() {
        return oauth_token;
    }
    public void setOauth_token(String oauth_token) {
        this.oauth_token = oauth_token;
    }
    public String getOauth_token_secret() {
        return oauth_token_secret;
    }
    public void setOauth_token_secret(String oauth_token_secret) {
        this.oauth_token_secret = oauth_token_secret;
    }
    public String getAccess_token() {
        return access_token;
    }
    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
    public String getAccess_token_secret() {
        return access_token_secret;
    }
    public void setAccess_token_secret(String access_token_secret) {
        this.access_token_secret = access_token_secret;
    }
    public String getVerify() {
        return verify;
    }
    public void setVerify(String verify) {
        this.verify = verify;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }



    /**
     * Each call creates new auth, oauth and service objects, which replaces any earlier session in
     * this instance. If requestToken throws, the exception is printed and the URL is still built
     * from whatever token the local oauth object holds.
     */
    public String getRequestToken(){
        System.out.println("-----------access_token["+customKey+"]");
        auth = new OAuthClient();
        oauth = new OAuth();
        oauth.setOauth_consumer_key(customKey);
        oauth.setOauth_consumer_secret(customSecrect);
        oauth.setOauth_timestamp(""+System.currentTimeMillis());
        oAuthService = new OAuthService();
        try {
            oauth = oAuthService.requestToken(oauth);  //oauth_token oauth_token_secret
        } catch (Exception e) {
            System.out.println("------getRequestToken oauth is null Exception------------");
            e.printStackTrace();
        }
        String oauth_token = oauth.getOauth_token();
        String url = "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token.trim();
        System.out.println("----- RequestTokenUrl = "+url);
        
        return url;
    }
    
    /**
     * Must follow getRequestToken, because it uses the oauth and oAuthService objects that call
     * creates. On failure access_token and userId are set to null so callers can test them, but
     * access_token_secret keeps its previous value.
     */
    public void getAccessToken(String verify){
        oauth.setOauth_verifier(verify);
        try {
            oauth = oAuthService.accessToken(oauth);
            // The oauth object returned by accessToken now carries the access token in the fields
            // that earlier held the request token.
            this.access_token = oauth.getOauth_token();
            this.access_token_secret = oauth.getOauth_token_secret();
            
            Account account = oAuthService.getAccount(oauth);
            // userId holds the account name returned by getAccount.
            this.userId = account.getName();
            System.out.println("shareName = "+this.userId);
        } catch (Exception e) {
            System.out.println("------getAccessToken oauth is null Exception------------");
            e.printStackTrace();
            this.access_token = null;
            this.userId = null;
        }
    }
    
    
    public boolean publishMsg(String content,String temppath){
        boolean res = false;
        T_API tApi = new T_API();
        try {
            String result = "";
            // A null or blank path sends text only; any other value attaches the file at temppath
            // through add_pic.
            if(temppath==null||temppath.trim().length()==0){
                 result = tApi.add(check(oauth), "json", content, "");
            }else{
                 result = tApi.add_pic(check(oauth), "json", content, "", temppath);
            }
            System.out.println("send weibo result["+ result+"]");
            
            // Success needs the exact text "msg":"ok" somewhere after the first character. Any
            // other body, including one with spaces around the colon, counts as failure.
            if(result.indexOf("\"msg\":\"ok\"")>0){
                res = true;
            }else{
                res = false;
            }
            
            System.out.println("send weibo result["+ res+"]");
        } catch (Exception e) {
            System.out.println("----send weibo fail Exception -----------");
            e.printStackTrace();
            res = false;
        }
        return res;
    }
        
    public boolean createfriends(String friendName){
        boolean res = false;
        T_API tApi = new T_API();
        try {
            String result = "";
            result = tApi.addFriend(check(oauth), "json", friendName);
            System.out.println("add Friend weibo result["+ result+"]");
            // Uses the same success test as publishMsg. If an exception is thrown, res stays
            // false.
            res = result.indexOf("\"msg\":\"ok\"")>0;
        } catch (Exception e) {
            System.out.println("=======createfriends is Exception=====");
            e.printStackTrace();
        }
        return res;
    }
    
    /**
     * 执行相关操作时的验证
     * @return
     */
    public OAuth check(OAuth oauth){
        // Callers here pass the oauth field, so the stored access_token values are used only while
        // that field is null, such as before getRequestToken has run.
        OAuth tempOauth = null;
        if(oauth!=null){
            tempOauth = oauth;
        }else{
            tempOauth = new OAuth();
            tempOauth.setOauth_token(this.getAccess_token());
            tempOauth.setOauth_token_secret(getAccess_token_secret());
        }
        return tempOauth;
    }
    
    public static void main(String[] args) {
        // Sets the access token fields directly and skips the authorize flow. publishMsg therefore
        // reaches check with a null oauth field and builds its credentials from these stored
        // values.
        QQWeibo q = new QQWeibo("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET");
        q.setAccess_token("YOUR_ACCESS_TOKEN");
	    q.setAccess_token_secret("YOUR_ACCESS_TOKEN_SECRET");
        
        try {
        	
        	OAuthService oAuthService = new OAuthService();
            OAuth oauth = new OAuth();
            oauth.setOauth_token("YOUR_ACCESS_TOKEN");
            oauth.setOauth_token_secret("YOUR_ACCESS_TOKEN_SECRET");
            // The account returned here is discarded; an exception from this call skips the
            // publish below.
            oAuthService.getAccount(oauth);
            
            q.publishMsg("你好啊！！！", "");
            System.out.println("----------------");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
