/*
 * Integer codes for tournament messages and for the kinds of tournament view, plus two plain data
 * holders that carry a string with either a status or a view type and subtype. The message codes
 * are passed as the first argument of NotificationCenter.sendMessageThreadSafe, as the register
 * and reset views do. Subtype values are grouped by hundreds, and every subtype in a hundred
 * shares a name suffix.
 */
package com.ixmedex.doodlejumpandroid;

public class TournamentsMessages {
    /**
     * The 21 message codes fill 1000 to 1020 with no gap and no repeat. They are listed by name
     * rather than by value, so a new message needs a value outside that range to stay distinct.
     */
    public static final int Msg_Tournaments_CancelRequests = 1017;

    public static final int Msg_Tournaments_ChangePlayerName = 1010;

    public static final int Msg_Tournaments_ClaimPrize = 1013;

    public static final int Msg_Tournaments_EnterTournament = 1005;

    public static final int Msg_Tournaments_ExitMenu = 1007;

    public static final int Msg_Tournaments_GetBackup = 1019;

    public static final int Msg_Tournaments_GetBackup_Result = 1020;

    public static final int Msg_Tournaments_LoadAwardsInfo = 1012;

    public static final int Msg_Tournaments_LoadRanks = 1004;

    public static final int Msg_Tournaments_MakeBackup = 1018;

    public static final int Msg_Tournaments_ReEnterTournament = 1008;

    public static final int Msg_Tournaments_ReStartMatch = 1009;

    public static final int Msg_Tournaments_RegisterPlayer = 1002;

    public static final int Msg_Tournaments_RemoveView = 1011;

    public static final int Msg_Tournaments_ResetPlayer = 1016;

    public static final int Msg_Tournaments_SetCheckPoint = 1014;

    public static final int Msg_Tournaments_SetPlayerName = 1001;

    public static final int Msg_Tournaments_StartMatch = 1006;

    public static final int Msg_Tournaments_TournamentsViewClosed = 1003;

    public static final int Msg_Tournaments_TryAgainEnter = 1015;

    public static final int Msg_Tournaments_ViewMessage = 1000;

    /**
     * Subtypes run 100–106 for the LOADVIEW names, 200–208 for RANKSVIEW, 300–303 for LISTVIEW and
     * 400–404 for PRIZEVIEW. The hundreds digit does not equal the matching type value: for
     * example, the RANKSVIEW subtypes are 2xx while TOURNAMENTS_TYPE_RANKS_VIEW is 4.
     */
    public static final int TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW = 302;

    public static final int TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW = 300;

    public static final int TOURNAMENTS_SUBTYPE_AUTH_LOADVIEW = 101;

    public static final int TOURNAMENTS_SUBTYPE_AWARDED_PRIZEVIEW = 401;

    public static final int TOURNAMENTS_SUBTYPE_AWARDSINFO_LOADVIEW = 106;

    public static final int TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW = 205;

    public static final int TOURNAMENTS_SUBTYPE_CLAIMED_PRIZEVIEW = 403;

    public static final int TOURNAMENTS_SUBTYPE_CLAIMERROR_PRIZEVIEW = 404;

    public static final int TOURNAMENTS_SUBTYPE_CLAIMFINISHED_PRIZEVIEW = 402;

    public static final int TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW = 303;

    public static final int TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW = 301;

    public static final int TOURNAMENTS_SUBTYPE_ENTERFINISH_LOADVIEW = 105;

    public static final int TOURNAMENTS_SUBTYPE_ENTERTOURNAMENT_LOADVIEW = 104;

    public static final int TOURNAMENTS_SUBTYPE_HIDEFADE_RANKSVIEW = 206;

    public static final int TOURNAMENTS_SUBTYPE_LOADED_RANKSVIEW = 200;

    public static final int TOURNAMENTS_SUBTYPE_LOADING_RANKSVIEW = 201;

    public static final int TOURNAMENTS_SUBTYPE_NOAWARDS_PRIZEVIEW = 400;

    public static final int TOURNAMENTS_SUBTYPE_NODATA_RANKSVIEW = 204;

    public static final int TOURNAMENTS_SUBTYPE_REENTER_RANKSVIEW = 208;

    public static final int TOURNAMENTS_SUBTYPE_REGISTER_LOADVIEW = 100;

    public static final int TOURNAMENTS_SUBTYPE_SENDINGSCORE_RANKSVIEW = 202;

    public static final int TOURNAMENTS_SUBTYPE_SENDUNSENT_LOADVIEW = 103;

    public static final int TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW = 207;

    public static final int TOURNAMENTS_SUBTYPE_TOURNAMENTS_LOADVIEW = 102;

    public static final int TOURNAMENTS_SUBTYPE_UPDATINGNAME_RANKSVIEW = 203;

    /**
     * The eight type values 0 to 7 are each distinct. Only the loading, ranks, list and prize
     * types have a subtype group with a matching suffix.
     */
    public static final int TOURNAMENTS_TYPE_ERROR_VIEW = 7;

    public static final int TOURNAMENTS_TYPE_INFO_VIEW = 3;

    public static final int TOURNAMENTS_TYPE_LIST_VIEW = 2;

    public static final int TOURNAMENTS_TYPE_LOADING_VIEW = 1;

    public static final int TOURNAMENTS_TYPE_PRIZE_VIEW = 5;

    public static final int TOURNAMENTS_TYPE_RANKS_VIEW = 4;

    public static final int TOURNAMENTS_TYPE_REGISTER_VIEW = 0;

    public static final int TOURNAMENTS_TYPE_RESET_VIEW = 6;

    /**
     * Fields are public and set directly, with no constructor or checks, so data may be null and
     * status is 0 until assigned.
     */
    public static class MsgTournamentsBackupResultData {
        public String data;
        public int status;
    }

    /**
     * Its type and subtype field names match the TOURNAMENTS_TYPE_ and TOURNAMENTS_SUBTYPE_ groups
     * above; data is a plain string with no parsing here.
     */
    public static class MsgTournamentsViewMessageData {
        public String data;
        public int subtype;
        public int type;
    }
}
