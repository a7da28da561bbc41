package glguerin.macbinary;

import glguerin.io.NamingStrategyUnique;

import java.io.File;

/**
 * Stand-in for the MacBinary library's glguerin.macbinary.MacBinaryReceiver, which cannot be had;
 * only the members this project calls. It decides where MBFileDecoder writes the decoded file:
 * in the given folder under the name from the MacBinary header, made safe for this file system,
 * and, when a NamingStrategyUnique is set, under the first free name rather than over an existing
 * file. The acceptance setting (FtpSession passes true and "app.macbinary.cmd.format.accept",
 * default 1) is not used: the stand-in decodes every MacBinary version it recognises.
 */
public class MacBinaryReceiver {
    private NamingStrategyUnique strategy;

    public MacBinaryReceiver() {
    }

    // Not used: the stand-in decodes every MacBinary version it recognises.
    public void setAcceptance(boolean on, int acceptance) {
    }

    public void setStrategy(NamingStrategyUnique strategy) {
        this.strategy = strategy;
    }

    File outputFile(File folder, String macName) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < macName.length(); i++) {
            char c = macName.charAt(i);
            name.append(c < ' ' || c == '/' || c == '\\' || c == ':' ? '-' : c);
        }
        if (name.toString().equals(".") || name.toString().equals("..")) name.insert(0, '_');
        return MBFileEncoder.freeFile(folder, name.toString(), strategy != null);
    }
}
