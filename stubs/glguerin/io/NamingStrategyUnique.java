package glguerin.io;

/**
 * Stand-in for the MacBinary library's glguerin.io.NamingStrategyUnique, which cannot be had; only
 * the members this project calls. The project only creates one and hands it to MBFileEncoder or
 * MacBinaryReceiver; given one, those stand-ins never overwrite an existing file but pick the
 * first free name instead ("a.txt.bin", then "a.txt-1.bin", "a.txt-2.bin", ...).
 */
public class NamingStrategyUnique {

    public NamingStrategyUnique() {
    }
}
