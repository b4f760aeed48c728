// Stand-in for the ShareSDK social sign-in and sharing SDK, which no registry serves: QQ's client app is missing.
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends Exception {
}
