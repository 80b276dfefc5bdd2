/*
 * Holds a status code, a message and a timestamp as strings with plain getters and setters, plus
 * the ErrCode string constants that server "code" values are compared against. Codes are matched
 * with equals on their exact text. For example, ResetPasswordActivity expects "100" after asking
 * for a code and "0" after submitting a password. ADDCOUPON_FAILED and VERSION_NOT_EXIST both hold
 * "271", so a comparison cannot tell those two apart.
 */
package com.luck.rent.passenger;

/**
 * 结果实体类
 */
public class ResultEntity {

    /**
     * 结果状态码
     */
    private String statuscode;

    /**
     * 结果描述
     */
    private String msg;

    /**
     * 结果时间戳
     */
    private String dealtime;

    /**
     * The status code stays a string and is never parsed; it is null until a setter fills it.
     */
    public String getStatuscode() {
        return statuscode;
    }

    public void setStatuscode(String statuscode) {
        this.statuscode = statuscode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The timestamp is kept as the raw string; no date parsing happens here.
     */
    public String getDealtime() {
        return dealtime;
    }

    public void setDealtime(String dealtime) {
        this.dealtime = dealtime;
    }

    @Override
    public String toString() {
        // Fields that were never set print as the text null.
        return "XmlResultEntity [statuscode=" + statuscode + ", msg=" + msg + ", dealtime=" + dealtime + "]";
    }

    /**
     * 错误状态码
     */
    public interface ErrCode {

        // 一切 正常， 均需要弹吐司
        /**
         * 100 数据查询成功
         */
        String DATA_SUCCESS = "100";
        /**
         * 101 数据操作成功或无数据返回
         */
        String ELEMENT_NULL = "101";
        /**
         * 102 参数错误
         */
        String PARAMS_ERROR = "102";
        /**
         * 105 服务器错误
         */
        String SEVER_ERROR = "105";
        /**
         * 108 token过期
         */
        String TOKEN_EXPIRE = "108";


        /**
         * 200 账号被锁定
         */
        String ACCOUNT_LOCKED = "200";
        /**
         * 202 密码错误
         */
        String USE_PASSWORD_ERROR = "202";
        /**
         * 221 账号已存在
         */
        String USE_ACCOUNT_EXIST = "221";
        /**
         * 222 账号信息错误
         */
        String USE_ACCOUNT_INFOFAULT = "222";

        /**
         * 241 有未完成的行程不能添加路线
         */
        String ADDLINE_NOTLOGIN = "241";

        /**
         * 235 手机号格式错误
         */
        String PHONE_FORMAT_ERROR = "235";

        /**
         * 252 订单不可支付(后台会直接给提示，主要用于需要读取数据判断的情况)
         */
        String ORDER_NOT_ALLOW_PAY = "252";
        /**
         * 253 支付密码错误
         */
        String PAYPWD_ERROR = "253";
        /**
         * 254 票券不足
         */
        String TICKET_NOT_ENOUGH = "254";
        /**
         * 260 支付超时
         */
        String ORDER_TIMEOUT = "260";
        /**
         * 261 订单不存在
         */
        String ORDER_NOT_EXIST = "261";
        /**
         * 264 有来自其他方面的未支付三个支付,通常为引导多乘客支付
         */
        String UNPAY_THTEE = "264";
        /**
         * 1007 用户有一个未支付订单
         */
        String UNPAY_ONE = "1007";
        /**
         * 271 优惠券领取失败
         */
        String ADDCOUPON_FAILED = "271";

        // 不需要提示吐司信息
        /**
         * 291 云通平台网络连接异常sys_error
         */
        String CYUSEREXIST = "291";
        /**
         * 292 云通已经存在用户code_error
         */
        String CYUSERCODEERROR = "292";

        /**
         * 1002 环境错误(非法请求)
         */
        String ENV_ERROR = "1002";
        /**
         * 1003 需要更新app
         */
        String UPDATE_APP = "1003";

        // 系统错误信息

        /**
         * 999 系统异常；URL地址错误；
         */
        String SYS_EXCEPTION = "999";


        // app 业务 错误
        /**
         * 0 成功
         */
        String SUCCESS = "0";

        /**
         * 1004 未绑定手机
         */
        String UNBIND_PHONE = "1004";

        /**
         * 3XX 系列特殊处理
         */

        /**
         * 303 空参数
         */
        String NULL_ARGS = "303";

        /**
         * 308 手机用户不存在
         */
        String USER_NOT_EXIST = "308";

        /**
         * 311 验证码失效
         */
        String VERIFICATION_CODE_INVALIDATION = "311";

        /**
         * 312 验证码错误
         */
        String VERIFICATION_CODE_ERROR = "312";


        /**
         * Like every constant here, it matches only when the response's code text equals "1005"
         * exactly.
         */
        String WX_CODE_ERROR = "1005";

        /**
         * 微博认证失败
         */
        String WB_CODE_ERROR = "1006";

        /**
         * As strings, "1008" and "100" are distinct values; matching is by exact text, with no
         * numeric range check.
         */
        String VERIFY_NOT_PASS = "1008";

        /**
         * 271 版本不存在
         */
        String VERSION_NOT_EXIST = "271";

        /**
         * 充值下单失败
         */
        String PAY_INADEQUATE = "2003";


    }


}
