// Stand-in for the licence verification library's Obfuscator (the licence server can't be had here).
package licensing;

public interface Obfuscator {

    String obfuscate(String original, String key);
}
