/**
 * Handset checks, run first by the GameScreen constructor, and the text of the activation page.
 */
public final class DeviceCheck {
    /**
     * Splash images /logo1.png to /logoN.png shown before the title.
     */
    static int logoCount = 1;
    /**
     * Body of the "正版激活" page; '|' breaks lines.
     */
    static String activationKey = "尊敬的用户：|您正在玩的是试玩版。发送一条短信即可激活正版，开启后续全部关卡，激活后自动保存游戏。|信息费由运营商代收，详情请咨询当地运营商。|按确定键发送短信，按返回键取消。";

    /**
     * Nokia handsets draw flipped and turned images through DirectGraphics; every other handset
     * uses the MIDP drawRegion path.
     */
    static void init() {
        GameScreen.directDrawing = matches("Nokia");
    }

    /**
     * Whether the handset's microedition.platform names the given model.
     */
    static boolean matches(String model) {
        String platform = System.getProperty("microedition.platform");
        return platform != null && platform.indexOf(model) >= 0;
    }
}
