package ads;

/**
 * A fragment that shows an ad; refresh asks it for a new one.
 */
public interface AdFragmentInterface {

    /**
     * Implemented by each ad fragment, so callers can ask for a new ad without knowing which kind
     * is shown.
     */
    void refresh();
}
