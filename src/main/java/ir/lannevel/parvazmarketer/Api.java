package ir.lannevel.parvazmarketer;

public final class Api {
    /**
     * Every endpoint is built by appending a relative path to B, so B must keep its trailing
     * slash. Each call returns a new absolute URL.
     */
    private static final String B = System.getProperty("api.base", "https://backend.example/api/v1/");

    private Api() {
    }

    public static String otp() {
        return B + "auth/request_otp.php";
    }

    public static String verify() {
        return B + "auth/verify_otp.php";
    }

    public static String claimTeamLead() {
        return B + "marketing/claim_team_lead.php";
    }

    public static String login() {
        return B + "marketing/login.php";
    }

    public static String register() {
        return B + "marketing/register.php";
    }

    public static String dashboard() {
        return B + "marketing/dashboard.php";
    }

    public static String referrals() {
        return B + "marketing/referrals.php";
    }

    public static String bank() {
        return B + "marketing/bank_save.php";
    }

    public static String sales() {
        return B + "marketing/sales.php";
    }

    public static String logout() {
        return B + "marketing/logout.php";
    }

    public static String payout() {
        return B + "marketing/payout_request.php";
    }

    public static String payouts() {
        return B + "marketing/payouts.php";
    }
}
