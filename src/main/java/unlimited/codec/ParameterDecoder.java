package unlimited.codec;

/**
 * Stand-in for the decoder of encrypted applet parameters (ENCRYPTPARAMETERS=true), which is not
 * part of the code. It decodes nothing and hands the value back as given.
 */
public class ParameterDecoder {

  public static String decode(String value) {
    return value;
  }
}
