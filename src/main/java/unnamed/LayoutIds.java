/*
 * Maps each layout resource to a constant. The values are the generated R.layout ids, so they hold
 * only together with the matching R class. Constant names come in two styles, upper case for the
 * ranks and name-confirm screens and camel case for the rest, while the resource files use lower
 * case with underscores; the resource names are the ones to search for.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Layouts the views inflate. */
public final class LayoutIds {
    public static final int CONFIRM_NAME_VIEW = R.layout.confirm_name_view;
    public static final int LOADING_RANKS = R.layout.loading_ranks;
    public static final int TOURNAMENT_RANKS_VIEW = R.layout.tournament_ranks_view;
    public static final int ageGate = R.layout.age_gate;
    public static final int claimPending = R.layout.claim_pending;
    public static final int consentDialog = R.layout.consent_dialog;
    public static final int formActivity = R.layout.form_activity;
    public static final int genericButtonView = R.layout.generic_button_view;
    public static final int netImageView = R.layout.net_image_view;
    public static final int tournamentInfoView = R.layout.tournament_info_view;
    public static final int tournamentPlate = R.layout.tournament_plate;
    public static final int tournamentPrize = R.layout.tournament_prize;
    public static final int tournamentPrizePlate = R.layout.tournament_prize_plate;
    public static final int tournamentsError = R.layout.tournaments_error;
    public static final int tournamentsList = R.layout.tournaments_list;
    public static final int tournamentsLoading = R.layout.tournaments_loading;
    public static final int tournamentsRegister = R.layout.tournaments_register;
    public static final int tournamentsReset = R.layout.tournaments_reset;
}
