/*
 * Builds the JSON request bodies the client sends to its server, one static method per
 * transaction, by joining strings rather than using a JSON library. Apart from the fixed download
 * address, each body carries a source tag and a transaction name, and most also carry the session
 * token. Paged requests add pagesize and pagenum as quoted strings. Free text typed by the user
 * goes through escape first, while ids, tokens and flags are inserted as given. No method keeps
 * state, so they can be called in any order.
 */
package com.obbetix.tongshijian.util;

public class UrlUtils {

    // escapes characters that would break the surrounding JSON string literal
    private static String escape(String value){
        // A null value returns null, and Java string concatenation then writes the four letters
        // null between the quotes, so a null email is sent as "loginname":"null".
        if(value == null){
            return null;
        }
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash that escaping a quote just added, turning a"b into a\\"b and closing the
        // string early. In this order a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Returns a fixed download address for the client package, not a JSON body, and takes no
     * input.
     */
    public static String getDoweLoadJson(){
        return "http://downloads.example/download/client.apk";
    }

    /**
     * Sends no token. Both the login name and the password are escaped, so a quote or backslash in
     * a password stays inside its string.
     */
    public static String getLonginJson(String email,String pass){
        return "{\"source\":\"android\",\"transaction\":\"login\",\"loginname\":\"" + escape(email) + "\",\"password\":\""
                + escape(pass) + "\"}";
    }

    /**
     * Like login, this sends no token, and the email is escaped.
     */
    public static String getPasswordJson(String email){
        return "{\"source\":\"android\",\"transaction\":\"getpassword\",\"email\":\"" + escape(email) + "\"}";
    }

    /**
     * The source here is iphone, not the android used by most bodies. The token is inserted
     * unescaped, so it must hold no quote or backslash.
     */
    public static String getMsgCountJson(String token){
        return "{\"source\":\"iphone\",\"transaction\":\"notification\",\"token\":\"" + token + "\"}";
    }

    /**
     * The page size is fixed at 20 and pageCount is written as text, so pageCount 3 gives
     * "pagenum":"3".
     */
    public static String getRequestMsgJson(String token,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"selfMessage\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * userid is written without quotes, so it lands as a bare JSON value and must be numeric text.
     * A userId of 42 gives "userid":42, and null gives the literal null.
     */
    public static String getAttentionmeJson(String userId ,String token){
        return "{\"source\":\"android\",\"transaction\":\"attentionme\",\"userid\":" + userId + ",\"token\":\"" + token
                + "\"}";
    }

    /**
     * Has the same shape as getAttentionmeJson but with transaction myattention, and userid is
     * again unquoted.
     */
    public static String getMyAttention(String userId,String token){
        return "{\"source\":\"android\",\"transaction\":\"myattention\",\"userid\":" + userId + ",\"token\":\"" + token
                + "\"}";
    }

    /**
     * Paged form that sends transaction myattention with userid quoted as a string, 20 items per
     * page.
     */
    public static String getAttentionMe(String token ,int pageCount,String userId){
        return "{\"source\":\"android\",\"transaction\":\"myattention\",\"userid\":\"" + userId + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * Paged form that sends attentionme, the transaction getAttentionmeJson uses, but with userid
     * quoted.
     */
    public static String getAttentionLists(String token ,int pageCount,String userId){
        return "{\"source\":\"android\",\"transaction\":\"attentionme\",\"userid\":\"" + userId + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * favorite is copied unescaped into favTag, and the fragment id goes under the key id.
     */
    public static String getFavoriteJson(String fragmentID,String token,String favorite){
        return "{\"source\":\"android\",\"transaction\":\"favoriteFragment\",\"id\":\"" + fragmentID + "\",\"token\":\""
                + token + "\",\"favTag\":\"" + favorite + "\"}";
    }

    /**
     * Paged by the given user id, 20 items per page.
     */
    public static String getMsgDetailJsonUrl(String userId,String token,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"messageDetail\",\"userid\":\"" + userId + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    public static String getDeleteMessageUrlJson(String messageId,String token){
        // The leading space before the opening brace is JSON whitespace, which a parser skips.
        return " {\"source\":\"android\",\"transaction\":\"deletemessage\",\"messageid\":\"" + messageId
                + "\",\"token\":\"" + token + "\"}";
    }

    /**
     * biggerMessageId is sent under the key messageid, next to userid and token.
     */
    public static String getMsgNewestJsonUrl(String userId,String token,String biggerMessageId){
        return " {\"source\":\"android\",\"transaction\":\"newMessage\",\"userid\":\"" + userId + "\",\"messageid\":\""
                + biggerMessageId + "\",\"token\":\"" + token + "\"}";
    }

    /**
     * Only the content is escaped, so a typed quote or newline stays inside the content string.
     * For example, two typed lines are sent as line1\nline2.
     */
    public static String getMsgSendJsonUrl(String userId ,String msgContent,String token){
        return " {\"source\":\"android\",\"transaction\":\"sendmessage\",\"userid\":\"" + userId + "\",\"content\":\""
                + escape(msgContent) + "\",\"token\":\"" + token + "\"}";
    }

    /**
     * Asks for a single page of 1000 replies for the fragment, instead of the 20-item paging used
     * elsewhere.
     */
    public static String getReplyJson(String token,String fragmentid) {
        return "{\"source\":\"android\",\"transaction\":\"FragmentReply\",\"fragmentID\":\"" + fragmentid
                + "\",\"token\":\"" + token + "\",\"pagesize\":\"1000\",\"pagenum\":\"1\"}";
    }

    /**
     * rid goes under the key replyid.
     */
    public static String getDelteReplyJson(String token,String rid){
        return "{\"source\":\"android\",\"transaction\":\"delReply\",\"token\":\"" + token + "\",\"replyid\":\"" + rid
                + "\"}";
    }

    /**
     * alllist paging at 20 per page. getphotoJson sends the same transaction at 15 per page, and
     * getAnswerSearchJson sends a kd term in place of a page number.
     */
    public static String getDocumentJson(String token,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"alllist\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * isfromcache is a caller-given string copied into fromcache, not a JSON boolean.
     */
    public static String getAllFragmentJson(String isfromcache,String token,int num){
        return "{\"source\":\"android\",\"transaction\":\"allfragment\",\"fromcache\":\"" + isfromcache + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + num + "\"}";
    }

    /**
     * Same transaction as getListViewPageUrl, but here userid is quoted.
     */
    public static String getMyfragment(String userID,String token,int num){
        return "{\"source\":\"android\",\"transaction\":\"myfragment\",\"userid\":\"" + userID + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + num + "\"}";
    }

    public static  String getGroupFragment(String groupId,String token,int num){
        return "{\"source\":\"android\",\"transaction\":\"groupfragment\",\"groupid\":\"" + groupId + "\",\"token\":\""
                + token + "\",\"pagesize\":\"20\",\"pagenum\":\"" + num + "\"}";
    }

    /**
     * Uses transaction joingroup with hasNewFrag set to show and a single page of 50, while
     * getJoinAllGroup pages by a caller-given size.
     */
    public static String getNewFragment(String token){
        return "{\"source\":\"android\",\"transaction\":\"joingroup\",\"hasNewFrag\":\"show\",\"token\":\"" + token
                + "\",\"pagesize\":\"50\",\"pagenum\":\"1\"}";
    }

    /**
     * Unlike most paged methods here, the page number comes before the token in the parameter
     * list.
     */
    public static String  getRequestMsgJsonContent(int pageCount,String token){
        return "{\"source\":\"android\",\"transaction\":\"atMeFragment\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * Same parameter order as getRequestMsgJsonContent: page first, then token.
     */
    public static String getRequestReply(int pageCount,String token){
        return "{\"source\":\"android\",\"transaction\":\"myReply\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * Only val is escaped. foward is sent under the key Isreply, while getReplyFragment sends its
     * foward argument under foward.
     */
    public static String getFowardFragment(String token,String val ,String id,String foward,String group){
        return "{\"source\":\"android\",\"transaction\":\"fowardFragment\",\"token\":\"" + token + "\",\"val\":\"" + escape(val)
                + "\",\"id\":\"" + id + "\",\"Isreply\":\"" + foward + "\",\"group\":\"" + group + "\"}";
    }

    /**
     * Like getFowardFragment plus rid. val is escaped, and the ids and flags are not.
     */
    public static String getReplyFragment(String token,String val,String id,String foward,String rid,String group){
        return "{\"source\":\"android\",\"transaction\":\"replyFragment\",\"token\":\"" + token + "\",\"val\":\"" + escape(val)
                + "\",\"id\":\"" + id + "\",\"foward\":\"" + foward + "\",\"rid\":\"" + rid + "\",\"group\":\"" + group
                + "\"}";
    }

    public static  String  getAllContactInfoJson(String userId,String token){
        return "{\"source\":\"android\",\"transaction\":\"userdetail\",\"userid\":\"" + userId + "\",\"token\":\""
                + token + "\"}";
    }

    public static String getRestoreJson(String token ,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"favoritefragment\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * The transaction name itself comes from the caller, so this one method serves any transaction
     * that takes only userid and token. The name is inserted unescaped.
     */
    public static String getUserProfile(String userprofile, String userId,String token) {
        return "{\"source\":\"android\",\"transaction\":\"" + userprofile + "\",\"userid\":\"" + userId
                + "\",\"token\":\"" + token + "\"}";
    }

    /**
     * Tagged with source iphone, like getMsgCountJson.
     */
    public static String getUserInfoUrl(String userId,String token){
        return "{\"source\":\"iphone\",\"transaction\":\"userdetailinfo\",\"userid\":\"" + userId + "\",\"token\":\""
                + token + "\"}";
    }

    /**
     * userid is unquoted, as in getAttentionmeJson, so userID must be numeric text.
     */
    public  static String getListViewPageUrl(int pageCount,String token,String userID){
        return "{\"source\":\"android\",\"transaction\":\"myfragment\",\"userid\":" + userID + ",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }

    public static String getAllContactJson(String token){
        return "{\"source\":\"android\",\"transaction\":\"userlist\",\"token\":\"" + token + "\"}";
    }

    /**
     * Sends pagesize 20 but no pagenum. The search text is escaped because the user types it.
     */
    public static String getAnswerSearchJson(String token,String searchContent){
        return "{\"source\":\"android\",\"transaction\":\"alllist\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"kd\":\"" + escape(searchContent) + "\"}";
    }

    public static String getphotoJson(String token,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"alllist\",\"token\":\"" + token
                + "\",\"pagesize\":\"15\",\"pagenum\":\"" + pageCount + "\"}";
    }

    /**
     * Both page size and number come from the caller, so 10 and 2 give
     * "pagesize":"10","pagenum":"2".
     */
    public static String getAllGroupJson(int pageSize,int pagenum,String token){
        return "{\"source\":\"android\",\"transaction\":\"allgroup\",\"pagesize\":\"" + pageSize + "\",\"pagenum\":\""
                + pagenum + "\",\"token\":\"" + token + "\"}";
    }

    public static  String getGroupItemJson(String token,String groupId){
        return "{\"source\":\"android\",\"transaction\":\"doJoinGroup\",\"token\":\"" + token + "\",\"groupid\":\""
                + groupId + "\"}";
    }

    /**
     * Takes the same fields as getGroupItemJson and differs only in the transaction.
     */
    public static String getExitGroupItemJson(String token,String groupId){
        return "{\"source\":\"android\",\"transaction\":\"exitGroup\",\"token\":\"" + token + "\",\"groupid\":\""
                + groupId + "\"}";
    }

    /**
     * The name and summary are escaped user text, and isPrivate is passed as given.
     */
    public  static  String createNewGroupJson(String groupName,String groupSummary,String isPrivate,String token){
        return "{\"source\":\"android\",\"transaction\":\"newgroup\",\"groupname\":\"" + escape(groupName) + "\",\"summary\":\""
                + escape(groupSummary) + "\",\"isprivate\":\"" + isPrivate + "\",\"token\":\"" + token + "\"}";
    }

    public static  String createGroupJson(int pagesize,int pagenum,String token){
        return "{\"source\":\"android\",\"transaction\":\"creategroup\",\"pagesize\":\"" + pagesize
                + "\",\"pagenum\":\"" + pagenum + "\",\"token\":\"" + token + "\"}";
    }

    public static String getJoinAllGroup(int pageSize,int pageNum,String token){
        return "{\"source\":\"android\",\"transaction\":\"joingroup\",\"pagesize\":\"" + pageSize + "\",\"pagenum\":\""
                + pageNum + "\",\"token\":\"" + token + "\"}";
    }

    public static String getRequestmyNoticeContent(String token,int pageCount){
        return "{\"source\":\"android\",\"transaction\":\"myNotice\",\"token\":\"" + token
                + "\",\"pagesize\":\"20\",\"pagenum\":\"" + pageCount + "\"}";
    }
}
