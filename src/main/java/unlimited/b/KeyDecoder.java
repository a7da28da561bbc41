package unlimited.b;

/**
 * Stand-in for the licence key decoder, which is not part of the code. It decodes nothing: every
 * key gives the same value, whose hash part is not hex, so checkLicense never finds it among the
 * host and IP hashes and no key can pass. The applet always runs unlicensed.
 */
public class KeyDecoder {

  public static String decode(String key) {
    return "00ZZZZZZZZZZZZZZZZ00ZZZZZZZZZZZZZZZZ00";
  }
}
