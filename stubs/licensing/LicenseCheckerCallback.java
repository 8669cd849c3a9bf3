// Stand-in for the licence verification library's LicenseCheckerCallback (the licence server can't
// be had here).
package licensing;

public interface LicenseCheckerCallback {

    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
