/*
 * Builds the absolute URL of each backend endpoint by joining one shared base address with a fixed
 * relative path. The base comes from the `api.base` system property, falling back to a built-in
 * default. Callers such as `LoginActivity` pass the result straight to `Http.post`.
 */
package ir.lannevel.parvazmarketer;

public final class Api {
    /**
     * Every endpoint is built by appending a relative path to BASE, so BASE must keep its trailing
     * slash. Each call returns a new absolute URL.
     */
    private static final String BASE = System.getProperty("api.base", "https://backend.example/api/v1/");

    /**
     * No instances; the class only holds static URL builders.
     */
    private Api() {
    }

    public static String otp() {
        return BASE + "auth/request_otp.php";
    }

    public static String verify() {
        return BASE + "auth/verify_otp.php";
    }

    public static String claimTeamLead() {
        return BASE + "marketing/claim_team_lead.php";
    }

    public static String login() {
        return BASE + "marketing/login.php";
    }

    public static String register() {
        return BASE + "marketing/register.php";
    }

    public static String dashboard() {
        return BASE + "marketing/dashboard.php";
    }

    public static String referrals() {
        return BASE + "marketing/referrals.php";
    }

    public static String bank() {
        return BASE + "marketing/bank_save.php";
    }

    public static String sales() {
        return BASE + "marketing/sales.php";
    }

    public static String logout() {
        return BASE + "marketing/logout.php";
    }

    public static String payout() {
        return BASE + "marketing/payout_request.php";
    }

    public static String payouts() {
        return BASE + "marketing/payouts.php";
    }
}
