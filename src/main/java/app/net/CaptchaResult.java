/*
 * Immutable pair of a captcha id and its image path, both set once in the constructor.
 */
package app.net;

/**
 * A captcha issued by the server: its id and the URL of its image.
 */
public final class CaptchaResult {
    public final String captchaId;
    public final String imagePath;

    public CaptchaResult(String captchaId, String imagePath) {
        this.captchaId = captchaId;
        this.imagePath = imagePath;
    }
}
