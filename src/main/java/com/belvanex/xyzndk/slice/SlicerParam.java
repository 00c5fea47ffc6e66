/*
 * Builds command-line argument strings for a slicing engine and maps printer serial-number
 * prefixes to machine kinds and build heights. There are two ways to build the arguments. In the
 * first, setSliceParams validates its inputs and stores flag fragments in instance fields, and
 * getSliceParams later joins those fragments with a fixed tail and logs the result. In the second,
 * the setMini/MiniWPlus/NanoW/MiniB methods assemble a complete string on their own from Android
 * string resources. Every builder appends mOutputPath and mInputFile, so setSliceParams must
 * succeed before any of them is called; otherwise those values print as "null". The static
 * serial-number helpers keep no state and can be called at any time.
 */
package com.belvanex.xyzndk.slice;

import android.content.Context;
import android.util.Log;

import com.belvanex.service.R;

import java.io.File;

public class SlicerParam {
    /**
     * Log tag used by paramsLog for every line of the argument dump.
     */
    public static final String TAG = "SlicerParam";

    /**
     * Printer models that setSliceParams can build arguments for. getMachineFromSerialNumber picks
     * one from the first five characters of a serial number.
     */
    public enum Machine {
        DA_VINCI_F11,
        DA_VINCI_JR_10W,
        DA_VINCI_JR_MIX,
        DA_VINCI_JR_3_IN_1,
        DA_VINCI_MINI,
        DA_VINCI_MINI_B,
        DA_VINCI_NANO,
        DA_VINCI_1_0_PRO,
        DA_VINCI_1_0_PRO_3_IN_1,
        DAVINCI_JR_10A,
        DAVINCI_Color,
        PartPro_200xTCS,
        DA_VINCI_NANO_W,
        DA_VINCI_MINI_PLUSE,
        /**
         * Returned for any serial prefix that matches no branch. setSliceParams rejects it by
         * returning false from its default case.
         */
        UNKONW_TYPE
    }

    /**
     * Filament identifiers passed to setSliceParams as filamentId. The value is inserted verbatim
     * after "--filamentid". Only ABS and PLA are compared with equals(), and only to choose
     * temperature flags for the two PRO models.
     */
    public interface FilamentMaterial {
        String ABS = "41,41";
        String PLA = "50,50";
        String PLA_Q = "51,51";
        String OtherMaterial = "20,20";
        String Water_Soluble = "56,56";
        String Tough_PLA = "54,54";
        String Flexible = "46,46";
        String PETG = "47,47";
    }

    /**
     * Print quality level. Each builder maps it to a layer-height/speed fragment or to a resource
     * string; the three constants are the only cases handled.
     */
    public enum Quality {
        NORMAL, GOOD, SUPERIOR,
    }

    /**
     * Used only for DA_VINCI_JR_MIX, where FILAMENT2 selects a 0% blend and any other value
     * selects 100%.
     */
    public enum FilamentNumber {
        FILAMENT1,
        FILAMENT2,
    }

    /**
     * Machine-specific flags (bed size, speeds, machine id, retraction, and sometimes
     * temperatures), set by setSliceParams and placed first by getSliceParams.
     */
    private String mMachineParams;
    /**
     * Layer-height and speed fragment chosen from the Quality in setSliceParams.
     */
    private String mQualityParams;
    /**
     * Either "--support_material " or an empty string, so turning support off adds nothing to the
     * joined command.
     */
    private String mSupportParams;
    /**
     * Always "--raft_layers 3 " or "--raft_layers 0 ". Raft off is still sent explicitly.
     */
    private String mRaftLayersParams;
    /**
     * "--filamentid <id> " built from the caller's filamentId string with no validation.
     */
    private String mFilamentIdParams;
    /**
     * Nozzle diameter flag; only two values are ever produced (see the end of setSliceParams).
     */
    private String mDruder;
    /**
     * Value written after "--oxyz" in every builder. It is set only by setSliceParams.
     */
    private String mOutputPath;
    /**
     * Input model file. String concatenation uses File.toString(), so the path as it was
     * constructed is appended as the last argument.
     */
    private File mInputFile;

    /**
     * Compares the first five characters of the serial against a fixed prefix table and returns
     * the first match. The 14 listed prefixes map to one Machine each. A null serial throws
     * NullPointerException, and a serial shorter than five characters throws
     * StringIndexOutOfBoundsException from substring before any comparison is made.
     */
    public static Machine getMachineFromSerialNumber(String machine_sn) {
        Machine machineType = Machine.UNKONW_TYPE;

        // substring(0, 5) is recomputed in every branch. Only the prefix matters, so "3F1JWxxxxx"
        // and "3F1JW" both give DA_VINCI_JR_10W.
        if (machine_sn.substring(0, 5).equals("3F1JW")) {
            machineType = Machine.DA_VINCI_JR_10W;
        } else if (machine_sn.substring(0, 5).equals("3F1JS")) {
            machineType = Machine.DA_VINCI_JR_3_IN_1;
        } else if (machine_sn.substring(0, 5).equals("3F2JW")) {
            machineType = Machine.DA_VINCI_JR_MIX;
        } else if (machine_sn.substring(0, 5).equals("3F11X")) {
            machineType = Machine.DA_VINCI_F11;
        } else if (machine_sn.substring(0, 5).equals("3F1AW")) {
            machineType = Machine.DA_VINCI_1_0_PRO;
        } else if (machine_sn.substring(0, 5).equals("3F1AS")) {
            machineType = Machine.DA_VINCI_1_0_PRO_3_IN_1;
        } else if (machine_sn.substring(0, 5).equals("3FM1W")) {
            machineType = Machine.DA_VINCI_MINI;
        } else if (machine_sn.substring(0, 5).equals("3FM1J")) {
            machineType = Machine.DA_VINCI_MINI_B;
        } else if (machine_sn.substring(0, 5).equals("3FNAX")) {
            machineType = Machine.DA_VINCI_NANO;
        } else if (machine_sn.substring(0, 5).equals("3F1JA")) {
            machineType = Machine.DAVINCI_JR_10A;
        } else if (machine_sn.substring(0, 5).equals("3FC1X")) {
            machineType = Machine.DAVINCI_Color;
        } else if (machine_sn.substring(0, 5).equals("3FC1S")) {
            machineType = Machine.PartPro_200xTCS;
        } else if (machine_sn.substring(0, 5).equals("3FNAW")) {
            machineType = Machine.DA_VINCI_NANO_W;
        } else if (machine_sn.substring(0, 5).equals("3FM3W")) {
            machineType = Machine.DA_VINCI_MINI_PLUSE;
        } else {
            machineType = Machine.UNKONW_TYPE;
        }
        return machineType;
    }

    /**
     * Maps the same five-character serial prefix to the machine id string used after "--machine".
     * Prefixes 3FM1J, 3FNAW and 3FM3W have no branch here, even though getMachineFromSerialNumber
     * recognises them, so they return an empty string just as unknown prefixes do. The substring
     * call throws on null or short input in the same way.
     */
    public static String getMachineTypeFromSerialNumber(String machine_sn) {
        // An empty string is the "not found" result, and callers must test for it.
        String machineType = "";

        if (machine_sn.substring(0, 5).equals("3F1JW")) {
            machineType = "daVinciJR10W";
        } else if (machine_sn.substring(0, 5).equals("3F1JS")) {
            machineType = "daVinciJR10S";
        } else if (machine_sn.substring(0, 5).equals("3F2JW")) {
            machineType = "daVinciJR20W";
        } else if (machine_sn.substring(0, 5).equals("3F11X")) {
            machineType = "FXX";
        } else if (machine_sn.substring(0, 5).equals("3F1AW")) {
            machineType = "daVinciAW10";
        } else if (machine_sn.substring(0, 5).equals("3F1AS")) {
            machineType = "daVinciAS10";
        } else if (machine_sn.substring(0, 5).equals("3FM1W")) {
            machineType = "dv1MW0A000";
        } else if (machine_sn.substring(0, 5).equals("3FNAX")) {
            machineType = "dv1NX0A000";
        } else if (machine_sn.substring(0, 5).equals("3F1JA")) {
            machineType = "dv1JA0A000";
        } else if (machine_sn.substring(0, 5).equals("3FC1X")) {
            machineType = "dv1CP0A000";
        } else if (machine_sn.substring(0, 5).equals("3FC1S")) {
            machineType = "dv1CPSA000";
        } else {
            machineType = "";
        }
        return machineType;
    }

    /**
     * Returns the build height for a Machine, with 0 meaning unknown. DA_VINCI_MINI_B,
     * DA_VINCI_NANO_W, DA_VINCI_MINI_PLUSE, DAVINCI_Color, PartPro_200xTCS and UNKONW_TYPE have no
     * branch and give 0. A null machine throws NullPointerException at the first equals call.
     */
    public static float getPrinterBoxSize(Machine machine) {
        // Starts at 0 so that any machine without a branch reports 0.
        float machine_box_height = 0;
        if (machine.equals(Machine.DA_VINCI_JR_10W)) {
            machine_box_height = 150;
        } else if (machine.equals(Machine.DA_VINCI_JR_3_IN_1)) {
            machine_box_height = 150;
        } else if (machine.equals(Machine.DA_VINCI_JR_MIX)) {
            machine_box_height = 150;
        } else if (machine.equals(Machine.DA_VINCI_F11)) {
            machine_box_height = 200;
        } else if (machine.equals(Machine.DA_VINCI_1_0_PRO)) {
            machine_box_height = 200;
        } else if (machine.equals(Machine.DA_VINCI_1_0_PRO_3_IN_1)) {
            machine_box_height = 200;
        } else if (machine.equals(Machine.DA_VINCI_MINI)) {
            machine_box_height = 150;
        } else if (machine.equals(Machine.DA_VINCI_NANO)) {
            machine_box_height = 120;
        } else if (machine.equals(Machine.DAVINCI_JR_10A)) {
            machine_box_height = 180;
        }
        return machine_box_height;
    }

    /**
     * Serial-prefix version of the height lookup. It covers 3FM1J (150), 3FNAW (120) and 3FM3W
     * (150), which the Machine overload reports as 0. As a result, the same printer can give
     * different heights depending on which overload is used. 3FC1X and 3FC1S are absent and give
     * 0.
     */
    public static float getPrinterBoxSize(String machine_sn) {
        float machine_box_height = 0;
        if (machine_sn.substring(0, 5).equals("3F1JW")) {
            machine_box_height = 150;
        } else if (machine_sn.substring(0, 5).equals("3F1JS")) {
            machine_box_height = 150;
        } else if (machine_sn.substring(0, 5).equals("3F2JW")) {
            machine_box_height = 150;
        } else if (machine_sn.substring(0, 5).equals("3F11X")) {
            machine_box_height = 200;
        } else if (machine_sn.substring(0, 5).equals("3F1AW")) {
            machine_box_height = 200;
        } else if (machine_sn.substring(0, 5).equals("3F1AS")) {
            machine_box_height = 200;
        } else if (machine_sn.substring(0, 5).equals("3FM1W")) {
            machine_box_height = 150;
        } else if (machine_sn.substring(0, 5).equals("3FM1J")) {
            machine_box_height = 150;
        } else if (machine_sn.substring(0, 5).equals("3FNAX")) {
            machine_box_height = 120;
        } else if (machine_sn.substring(0, 5).equals("3F1JA")) {
            machine_box_height = 180;
        } else if (machine_sn.substring(0, 5).equals("3FNAW")) {
            machine_box_height = 120;
        } else if (machine_sn.substring(0, 5).equals("3FM3W")) {
            machine_box_height = 150;
        }
        return machine_box_height;
    }

    /**
     * Logs the argument string one flag per line for debugging.
     */
    private void paramsLog(String params) {
        // Splits on the literal "--", which must be escaped for the regex. For example, " --a 1
        // --b 2" splits into [" ", "a 1 ", "b 2"].
        String paramsArr[] = params.split("\\-\\-");
        for (int i = 0; i < paramsArr.length; i++) {
            // Element 0 is whatever comes before the first "--" (often blank), so a header line is
            // printed in its place and the text is dropped. Every later element gets its "--"
            // back, e.g. "--a 1 " and "--b 2".
            if (i == 0) {
                Log.d(TAG, "-- Slicing params --");
            } else {
                Log.d(TAG, "--" + paramsArr[i]);
            }
        }
        Log.d(TAG, "---------------------");
    }

    /**
     * Joins the fragments stored by setSliceParams, in a fixed order, into one argument string. A
     * fixed tail of extra flags follows, then "--oxyz", the output path and the input file. If
     * setSliceParams has never succeeded, every field is still null and each appears as the text
     * "null".
     */
    public String getSliceParams() {
        // Order: machine, quality, support, raft, filament, nozzle, fixed tail, output, input.
        // Some flags occur twice: --support_material_speed appears in both the machine and quality
        // fragments for several models, and --travel_speed appears in the quality fragment and
        // again in the tail. Moving fragments changes which copy comes first in the string.
        String sliceParams = mMachineParams
                + mQualityParams
                + mSupportParams
                + mRaftLayersParams
                + mFilamentIdParams
                + mDruder
                +
                "--adjust_model_position 2 --adjust_junction_slowdown_distance 6 --adjust_junction_slowdown_ratio 0.6 --adjust_junction_slowdown_segment 6 --Call_From_APP Mobile SDK 1.1 --support_density 0.15 --bridge_speed 10 --fill_density 0.1 --perimeters 2 --materialid 0 --travel_speed 100 --small_perimeter_speed 100%% --external_perimeter_speed 100%% --oxyz "
                + mOutputPath
                + " "
                + mInputFile;

        // Logging runs on every call, before the string is returned.
        paramsLog(sliceParams);
        return sliceParams;
    }

    /**
     * Builds a complete argument string for the dv1MW0A000 machine without using the fragment
     * fields. Raft and support come from booleans. Then one resource profile is picked by the type
     * character and quality, followed by mini_share_params and the output/input tail. Only a
     * layerHeight of "0.4" adds a profile. Any other height, or a type character outside T, G, B,
     * P, Q, R, N, leaves the profile out, but the string is still returned.
     */
    public String setMini_SliceParams(Context context, Quality quality, Character type, boolean raft, boolean support, String layerHeight) {
        String params = "";
        params += " --machine dv1MW0A000 ";
        params += " ";
        // Raft layers are always sent explicitly: 3 when enabled, 0 otherwise.
        if (raft) {
            params += "--raft_layers 3 ";
        } else {
            params += "--raft_layers 0 ";
        }
        // When support is off, only a space is added, so the flag is absent rather than negated.
        if (support) {
            params += "--support_material ";
        } else {
            params += " ";
        }
        params += " ";
        // type is a boxed Character that is unboxed for the switch, so a null type throws
        // NullPointerException here.
        switch (type) {
            case 'T':
                // 47606 is "0.4".hashCode(): 48·31² + 46·31 + 52 = 46128 + 1426 + 52. This check
                // is a quick filter, and equals() is what decides. A null layerHeight throws at
                // hashCode().
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_T_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_T_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_T_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            case 'G':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_G_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_G_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_G_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            case 'B':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_B_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_B_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_B_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            // P, Q, R and N fall through to one case and share the mini_P_* resources.
            case 'P':
            case 'Q':
            case 'R':
            case 'N':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_P_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_P_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_P_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
        }
        // The shared resource string is appended after the profile, whether or not a profile was
        // added.
        params += " ";
        params += context.getString(R.string.mini_share_params);
        params += " ";
        // The output and input come from fields that only setSliceParams assigns, so it must have
        // run first.
        params += " --Call_From_APP Mobile SDK 1.1 " + " --oxyz " + mOutputPath + " " + mInputFile;
        return params;
    }

    /**
     * Same structure as setMini_SliceParams, but for machine dv1MW0C000 (the id setSliceParams
     * uses for DA_VINCI_MINI_PLUSE). It reads the miniAPlus_* profile resources and the general
     * share_params resource instead of mini_share_params. Only a layerHeight of "0.4" adds a
     * profile.
     */
    public String setMiniWPlus_SliceParams(Context context, Quality quality, Character type, boolean raft, boolean support, String layerHeight) {
        String params = "";
        params += "";
        params += " --machine dv1MW0C000 ";
        params += " ";
        if (raft) {
            params += "--raft_layers 3 ";
        } else {
            params += "--raft_layers 0 ";
        }
        if (support) {
            params += "--support_material ";
        } else {
            params += "  ";
        }
        params += " ";
        // A null type throws on unboxing. An unlisted character skips the profile but keeps the
        // rest.
        switch (type) {
            case 'T':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.miniAPlus_T_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.miniAPlus_T_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.miniAPlus_T_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            case 'G':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.miniAPlus_G_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.miniAPlus_G_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.miniAPlus_G_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            case 'B':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.miniAPlus_B_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.miniAPlus_B_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.miniAPlus_B_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
            case 'P':
            case 'Q':
            case 'R':
            case 'N':
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.miniAPlus_P_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.miniAPlus_P_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.miniAPlus_P_0_4_SUPERIOR);
                            break;
                    }
                }
                break;
        }

        params += " ";
        // This builder uses share_params, while the Mini and MiniB builders use mini_share_params.
        params += context.getString(R.string.share_params);
        params += " ";
        params += " --Call_From_APP Mobile SDK 1.1 " + " --oxyz " + mOutputPath + " " + mInputFile;
        return params;
    }

    /**
     * Builds the argument string for machine dv1NW0A000. Unlike the Mini builders, it accepts two
     * layer heights, "0.4" and "0.3", each with its own NanoW_* resource per type and quality. Any
     * other height adds no profile. The string always ends with NanoW_share_params and the
     * output/input tail.
     */
    public String setNanoW_SliceParams(Context context, Quality quality, Character type, boolean raft, boolean support, String layerHeight) {
        String params = "";
        params += " --machine dv1NW0A000 ";
        params += " ";
        if (raft) {
            params += "--raft_layers 3 ";
        } else {
            params += "--raft_layers 0 ";
        }
        if (support) {
            params += "--support_material ";
        } else {
            params += " ";
        }
        params += " ";
        switch (type) {
            case 'T':

                // A switch on a String throws NullPointerException for a null layerHeight.
                // Matching is exact, so "0.40" or " 0.4" select nothing.
                switch (layerHeight) {
                    case "0.4":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_T_0_4_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_T_0_4_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_T_0_4_SUPERIOR);
                                break;
                        }
                        break;
                    // Second supported height. For example, type 'G' with "0.3" and GOOD appends
                    // NanoW_G_0_3_GOOD.
                    case "0.3":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_T_0_3_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_T_0_3_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_T_0_3_SUPERIOR);
                                break;
                        }
                        break;
                }
                break;
            case 'G':
                switch (layerHeight) {
                    case "0.4":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_G_0_4_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_G_0_4_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_G_0_4_SUPERIOR);
                                break;
                        }
                        break;
                    case "0.3":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_G_0_3_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_G_0_3_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_G_0_3_SUPERIOR);
                                break;
                        }
                        break;
                }
                break;
            case 'B':
                switch (layerHeight) {
                    case "0.4":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_B_0_4_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_B_0_4_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_B_0_4_SUPERIOR);
                                break;
                        }
                        break;
                    case "0.3":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_B_0_3_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_B_0_3_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_B_0_3_SUPERIOR);
                                break;
                        }
                        break;
                }
                break;
            // P, Q, R and N share the NanoW_P_* resources, as in the Mini builders.
            case 'P':
            case 'Q':
            case 'R':
            case 'N':

                switch (layerHeight) {
                    case "0.4":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_P_0_4_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_P_0_4_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_P_0_4_SUPERIOR);
                                break;
                        }
                        break;
                    case "0.3":
                        switch (quality) {
                            case NORMAL:
                                params += context.getString(R.string.NanoW_P_0_3_NORMAL);
                                break;
                            case GOOD:
                                params += context.getString(R.string.NanoW_P_0_3_GOOD);
                                break;
                            case SUPERIOR:
                                params += context.getString(R.string.NanoW_P_0_3_SUPERIOR);
                                break;
                        }
                        break;
                }


                break;
        }
        params += " ";
        params += context.getString(R.string.NanoW_share_params);
        params += " ";
        params += " --Call_From_APP Mobile SDK 1.1 " + " --oxyz " + mOutputPath + " " + mInputFile;
        return params;
    }

    /**
     * Builds the argument string for machine dv1MW0B000. The profile and shared resources are the
     * same mini_* strings that setMini_SliceParams uses, so the two results differ only in the
     * machine id and the raft/support spacing. Only a layerHeight of "0.4" adds a profile.
     */
    public String setMiniB_SliceParams(Context context, Quality quality, Character type, boolean raft, boolean support, String layerHeight) {
        String params = "";

        params += " --machine dv1MW0B000 ";
        params += " ";
        if (raft) {
            params += "--raft_layers 3 ";
        } else {
            params += "--raft_layers 0 ";
        }
        if (support) {
            params += "--support_material ";
        } else {
            params += " ";
        }
        params += " ";
        switch (type) {
            // The braces only scope each case; the break after them ends the case.
            case 'T': {
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_T_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_T_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_T_0_4_SUPERIOR);
                            break;
                    }
                }
            }
            break;

            case 'G': {
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_G_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_G_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_G_0_4_SUPERIOR);
                            break;
                    }
                }
            }
            break;

            case 'B': {
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_B_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_B_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_B_0_4_SUPERIOR);
                            break;
                    }
                }
            }
            break;
            case 'P':
            case 'Q':
            case 'R':
            case 'N': {
                if (layerHeight.hashCode() == 47606 && layerHeight.equals("0.4")) {
                    switch (quality) {
                        case NORMAL:
                            params += context.getString(R.string.mini_P_0_4_NORMAL);
                            break;
                        case GOOD:
                            params += context.getString(R.string.mini_P_0_4_GOOD);
                            break;
                        case SUPERIOR:
                            params += context.getString(R.string.mini_P_0_4_SUPERIOR);
                            break;
                    }
                }
            }
            break;
        }
        params += " ";
        params += context.getString(R.string.mini_share_params);
        params += " ";
        params += " --Call_From_APP Mobile SDK 1.1 " + " --oxyz " + mOutputPath + " " + mInputFile;
        return params;
    }

    /**
     * Validates its inputs and stores every fragment that getSliceParams joins, returning false to
     * reject the request. The nulls it checks, and the unsupported machines, are rejected before
     * any field is written. A true result means all seven fragments and both output fields have
     * been set, so getSliceParams can then be called. The druder argument is not null-checked and
     * reaches compareTo at the end, so a null value throws after the other fields are updated.
     */
    public boolean setSliceParams(Machine machineType,
                                  Quality quality,
                                  boolean enableRaft_layers,
                                  boolean enableSupportMaterial,
                                  String filamentId,
                                  FilamentNumber number,
                                  String outputPath,
                                  File file,
                                  String druder) {
        // druder is not part of this check.
        if (machineType == null
                || quality == null
                || filamentId == null
                || number == null
                || outputPath == null
                || file == null) {
            return false;
        }

        // Holds the chosen quality fragment until it is stored in mQualityParams.
        String triggerStr = "";
        // DAVINCI_Color, PartPro_200xTCS and UNKONW_TYPE reach the default case and are rejected.
        // Each other machine gets its bed size, speeds, machine id and retraction flags.
        switch (machineType) {
            case DA_VINCI_1_0_PRO:
                mMachineParams =
                        "--bed_size 200,200 --perimeter_speed 30 --support_material_speed 30 --machine daVinciAW10 --retract_length 4 --retract_speed 30 ";
                // Temperature flags are added only for ABS or PLA ids on the two PRO models. Any
                // other filament id leaves temperatures unset in this fragment. The same applies
                // to every other machine.
                if (filamentId.equals(FilamentMaterial.ABS)) {
                    mMachineParams +=
                            "--bed_temperature 90 --first_layer_bed_temperature 90 --temperature 210 --first_layer_temperature 210 ";
                } else if (filamentId.equals(FilamentMaterial.PLA)) {
                    mMachineParams +=
                            "--bed_temperature 45 --first_layer_bed_temperature 45 --temperature 190 --first_layer_temperature 190 ";
                }
                break;

            case DA_VINCI_F11:
                mMachineParams =
                        "--bed_size 200,200 --perimeter_speed 30 --support_material_speed 30 --machine daVinciF11 --retract_length 1 --retract_speed 30 ";
                break;
            case DA_VINCI_1_0_PRO_3_IN_1:
                mMachineParams =
                        "--bed_size 200,200 --perimeter_speed 30 --support_material_speed 30 --machine daVinciAS10 --retract_length 4 --retract_speed 30 ";
                if (filamentId.equals(FilamentMaterial.ABS)) {
                    mMachineParams +=
                            "--bed_temperature 90 --first_layer_bed_temperature 90 --temperature 210 --first_layer_temperature 210 ";
                } else if (filamentId.equals(FilamentMaterial.PLA)) {
                    mMachineParams +=
                            "--bed_temperature 45 --first_layer_bed_temperature 45 --temperature 190 --first_layer_temperature 190 ";
                }
                break;
            case DA_VINCI_JR_10W:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine daVinciJR10W --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_JR_3_IN_1:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine daVinciJR10S --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_JR_MIX:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine daVinciJR20W --retract_length 4 --retract_speed 15 --color_change_column 0 --mix_color_printing 2 --skirts 0 --retract_by_50_50_percent ";
                // Blend percentage selection: FILAMENT2 gives "0,0" and FILAMENT1 gives "100,100",
                // over a height range of 0 to 150 in both cases.
                if (number == FilamentNumber.FILAMENT2) {
                    mMachineParams += "--blends_color_height 0,150 --blends_color_percent 0,0 ";
                } else {
                    mMachineParams += "--blends_color_height 0,150 --blends_color_percent 100,100 ";
                }
                break;
            case DAVINCI_JR_10A:
                mMachineParams =
                        "--bed_size 175,175 --perimeter_speed 15 --support_material_speed 15 --machine dv1JA0A000 --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_MINI:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine dv1MW0A000 --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_MINI_B:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine dv1MW0B000 --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_NANO:
                mMachineParams =
                        "--bed_size 120,120 --perimeter_speed 15 --support_material_speed 15 --machine dv1NX0A000 --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_NANO_W:
                mMachineParams =
                        "--bed_size 120,120 --perimeter_speed 15 --support_material_speed 15 --machine dv1NW0A000 --retract_length 4 --retract_speed 15 ";
                break;
            case DA_VINCI_MINI_PLUSE:
                mMachineParams =
                        "--bed_size 150,150 --perimeter_speed 15 --support_material_speed 15 --machine dv1MW0C000 --retract_length 4 --retract_speed 15 ";
                break;
            // Returns before any field is assigned, so earlier stored fragments stay as they were.
            default:
                return false;
        }

        // Three quality tables. NANO_W uses layer 0.3/0.2/0.2. MINI and MINI_B use 0.4/0.3/0.2,
        // each with its own speeds. Every other accepted machine uses 0.4/0.3/0.2 with infill
        // speeds 60/45/30. For example, DA_VINCI_F11 with GOOD gives "--infill_speed 45
        // --layer_height 0.3 ".
        switch (machineType) {
            case DA_VINCI_NANO_W:
                switch (quality) {
                    case NORMAL:
                        triggerStr =
                                "--layer_height 0.3 --infill_speed 50 --support_material_speed 30 --travel_speed 60 ";
                        break;
                    case GOOD:
                        triggerStr =
                                "--layer_height 0.2 --infill_speed 30 --support_material_speed 30 --travel_speed 60 ";
                        break;
                    case SUPERIOR:
                        triggerStr =
                                "--infill_speed 20 --layer_height 0.2 --support_material_speed 15 --travel_speed 60 ";
                        break;
                    default:
                        return false;
                }
                break;
            // MINI and MINI_B share one table. DA_VINCI_MINI_PLUSE is not listed, so it falls to
            // the default table.
            case DA_VINCI_MINI:
            case DA_VINCI_MINI_B:
                switch (quality) {
                    case NORMAL:
                        triggerStr =
                                "--layer_height 0.4 --infill_speed 50 --support_material_speed 30 --travel_speed 100 ";
                        break;
                    case GOOD:
                        triggerStr =
                                "--layer_height 0.3 --infill_speed 35 --support_material_speed 15 --travel_speed 100 ";
                        break;
                    case SUPERIOR:
                        triggerStr =
                                "--layer_height 0.2 --infill_speed 15 --support_material_speed 10 --travel_speed 100 ";
                        break;
                    default:
                        return false;
                }
                break;
            // The inner default branches run only if Quality gains a constant. At that point
            // mMachineParams would already have been replaced.
            default:
                switch (quality) {
                    case NORMAL:
                        triggerStr = "--infill_speed 60 --layer_height 0.4 ";
                        break;
                    case GOOD:
                        triggerStr = "--infill_speed 45 --layer_height 0.3 ";
                        break;
                    case SUPERIOR:
                        triggerStr = "--infill_speed 30 --layer_height 0.2 ";
                        break;
                    default:
                        return false;
                }
                break;
        }
        // From here on every fragment is assigned without further checks, so the method can only
        // end by returning true or by throwing at the druder comparison.
        mQualityParams = triggerStr;

        mRaftLayersParams =
                enableRaft_layers ? "--raft_layers 3 " : "--raft_layers 0 ";

        // An empty string, not a negated flag, so support off adds no token in getSliceParams.
        mSupportParams = enableSupportMaterial ? "--support_material " : "";

        // The id is inserted as given. For example, FilamentMaterial.PLA produces "--filamentid
        // 50,50 ".
        mFilamentIdParams = "--filamentid " + filamentId + " ";

        // Stored for getSliceParams and also for the resource-based builders, which read these two
        // fields directly.
        mOutputPath = outputPath;

        mInputFile = file;

        // Only an exact "0.3" selects the 0.3 nozzle. Any other string, such as "0.30" or "0.4",
        // selects 0.4.
        mDruder = (druder.compareTo("0.3") == 0) ? "--nozzle_diameter 0.3 " : "--nozzle_diameter 0.4 ";

        // Reached only after every fragment and both output fields are set.
        return true;
    }
}
