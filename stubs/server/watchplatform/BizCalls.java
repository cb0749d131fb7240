// Stand-in for the watch platform's business interface: one public method per NetWorkManager call name,
// taking the request's form params and returning the JSON answer {"retCode":"0","message":..,"data":..}.
// PlatformServer finds the method by the name in POST /biz/<name> (after checking the sign) and calls it
// holding the seed's lock; a later step adds a call by adding a method here.
package watchplatform;

public class BizCalls {
    private final PlatformServer server;

    public BizCalls(PlatformServer server) {
        this.server = server;
    }
}
