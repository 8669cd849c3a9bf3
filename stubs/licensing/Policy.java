// Stand-in for the licence verification library's Policy (the licence server can't be had here).
package licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);
}
