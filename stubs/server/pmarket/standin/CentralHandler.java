/*
 * Stand-in for the pMarket central server, written from the app's callers (splash, registerForm,
 * commentForm), not from any server code. Device registration, its device limit and the demo's
 * expiry form a licence and trial check, so this stand-in always refuses it: there is no accept
 * path, and no data, key or setting changes that. Only the contact comment is taken (it stays in
 * StandInServer.requests("register_comment2.php")) and answered OK.
 */
package pmarket.standin;

import java.util.Map;

final class CentralHandler {

    private CentralHandler() {
    }

    /** The reply for a central endpoint, or null when the endpoint is not a central one. */
    static String reply(String endpoint, Map<String, String> fields) {
        switch (endpoint) {
            case "auth_mobile5.php": // splash: device authentication
                return "notRegistred";
            case "register_device.php": // registerForm: register with a company password
                return "notValid";
            case "register_device_demo.php": // registerForm: start a demo
                return "disabled";
            case "update_device_registration.php": // registerForm: periodic refresh (reply ignored)
                return "notRegistred";
            case "register_comment2.php": // commentForm: contact comment, compared with equalsIgnoreCase("OK")
                return "OK";
            default:
                return null;
        }
    }
}
