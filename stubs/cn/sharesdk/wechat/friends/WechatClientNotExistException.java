// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: WeChat's client app is missing.
package cn.sharesdk.wechat.friends;

public class WechatClientNotExistException extends Exception {
}
