package ir.lannevel.parvazmarketer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int parvaz_bg = 2131034863;
        public static int parvaz_blue = 2131034864;
        public static int parvaz_blue_dark = 2131034865;
        public static int parvaz_blue_soft = 2131034866;
        public static int parvaz_card = 2131034867;
        public static int parvaz_chip = 2131034868;
        public static int parvaz_gold = 2131034869;
        public static int parvaz_gold_dark = 2131034870;
        public static int parvaz_green = 2131034871;
        public static int parvaz_hint = 2131034872;
        public static int parvaz_line = 2131034873;
        public static int parvaz_muted = 2131034874;
        public static int parvaz_red = 2131034875;
        public static int parvaz_text = 2131034876;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge = 2131165305;
        public static int bg_header_gradient = 2131165306;
        public static int bg_input = 2131165307;
        public static int bg_level = 2131165308;
        public static int bg_soft_blue = 2131165309;
        public static int bg_soft_gold = 2131165310;
        public static int bg_soft_green = 2131165311;
        public static int bg_training_step = 2131165312;
        public static int ic_bank = 2131165327;
        public static int ic_history = 2131165336;
        public static int ic_launcher_foreground = 2131165338;
        public static int ic_logout = 2131165339;
        public static int ic_people = 2131165347;
        public static int ic_plane = 2131165348;
        public static int ic_refresh = 2131165349;
        public static int ic_sales = 2131165350;
        public static int ic_share = 2131165352;
        public static int ic_training = 2131165353;
        public static int ic_wallet = 2131165354;

        private drawable() {
        }
    }

    public static final class id {
        public static int availableValue = 2131230801;
        public static int backDashboard = 2131230802;
        public static int bank = 2131230803;
        public static int code = 2131230828;
        public static int countChart = 2131230838;
        public static int countInsight = 2131230839;
        public static int create = 2131230842;
        public static int earnedValue = 2131230871;
        public static int first = 2131230893;
        public static int introducedValue = 2131230926;
        public static int last = 2131230934;
        public static int level = 2131230939;
        public static int levelProgress = 2131230940;
        public static int login = 2131230946;
        public static int logout = 2131230947;
        public static int mobile = 2131230976;
        public static int name = 2131231008;
        public static int next = 2131231017;
        public static int otp = 2131231040;
        public static int paidValue = 2131231044;
        public static int password = 2131231050;
        public static int payout = 2131231054;
        public static int payouts = 2131231055;
        public static int progress = 2131231062;
        public static int province = 2131231065;
        public static int quickActive = 2131231066;
        public static int quickMonths = 2131231067;
        public static int quickPercent = 2131231068;
        public static int refresh = 2131231072;
        public static int refs = 2131231073;
        public static int register = 2131231074;
        public static int retryTrainingRules = 2131231076;
        public static int sales = 2131231084;
        public static int salesValue = 2131231085;
        public static int sendOtp = 2131231109;
        public static int share = 2131231110;
        public static int shareFromTraining = 2131231111;
        public static int status = 2131231140;
        public static int teamLeadButton = 2131231159;
        public static int teamLeadCode = 2131231160;
        public static int teamLeadName = 2131231161;
        public static int teamLeadState = 2131231162;
        public static int training = 2131231187;
        public static int trainingCurrentSummary = 2131231188;
        public static int trainingLevelsContainer = 2131231189;
        public static int trainingNextSummary = 2131231190;
        public static int trainingRulesLoading = 2131231191;
        public static int trainingRulesStatus = 2131231192;
        public static int verifyOtp = 2131231209;
        public static int waitingValue = 2131231217;
        public static int walletChart = 2131231218;
        public static int walletInsight = 2131231219;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_register = 2131427358;
        public static int activity_training = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int ParvazEditText = 2131755318;
        public static int Theme_ParvazMarketer = 2131755637;

        private style() {
        }
    }
}
