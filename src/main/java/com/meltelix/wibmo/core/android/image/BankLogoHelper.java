/*
 * Static helpers that turn the current program and theme into colours, drawable ids and images.
 * Program lookup goes through resolveProgramId, which tries the build config value, then the
 * session id, then the session's default program, then its single program. The icon and footer
 * helpers take a program or resolve one from the context, then switch on the program's bank logo
 * id, falling back to a generic drawable when the id is unknown. The card background helpers apply
 * a fixed drawable or load a program-specific image through the application image loader.
 */
package com.meltelix.wibmo.core.android.image;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

public final class BankLogoHelper {
	/**
	 * Returns 0 for any unmatched or null theme; as a colour int, 0 is fully transparent black.
	 */
	public static int getBankColor(Context context, String theme) {
		int color = 0;		
		if ("HDFC".equals(theme)) {
			color = context.getResources().getColor(R.color.hdfc_blue);
		} else if ("KOTAK".equals(theme)) {
			color = context.getResources().getColor(R.color.kotak_blue);			
		} else if ("IDBI".equals(theme)) {
			color = context.getResources().getColor(R.color.idbi_green);			
		} else if ("BOB".equals(theme)) {
			color = context.getResources().getColor(R.color.bob_orange);
		}		
		return color;
	}		
	

	public static void setLogoImage(ImageView logoImage) {

		// Depends on ThemeHelper's current theme, so it should be called after applyTheme has run.
		int logoIconId = ("HDFC".equals(ThemeHelper.getCurrentTheme()))
				? R.drawable.wibmo_logo_only_noword : com.telrovan.R.drawable.wibmo_logo_only;
		logoImage.setImageResource(logoIconId);
	}


    public static String getStoredProgramId() {
        String programId = (String) ServiceApiClient.getBuildConfigValue("PROGRAM_ID");
        // The strings "0" and "null" in build config count as no configured id and give null.
        programId = ("0".equals(programId) || "null".equals(programId)) ? null : programId;

        return programId;
    }

    /**
     * Returns the first id found in this order: build config, session id, default program, single
     * program. It returns null when none yields an id.
     */
    public static String resolveProgramId(Context context) {
        String programId = BankLogoHelper.getStoredProgramId();
        if (programId == null) {
            programId = UserSession.getProgramIdValue();
            if (programId == null) {
                WibmoProgram wibmoProgram = UserSession.getDefaultProgram(context);
                if (wibmoProgram != null) {
                    programId = wibmoProgram.getProgramId();
                } else {
                    wibmoProgram = UserSession.getSingleProgram(context);
                    if (wibmoProgram != null) {
                        programId = wibmoProgram.getProgramId();
                    } else if (programId == null) {
                        programId = BankLogoHelper.getStoredProgramId();
                    }
                }
            }
        }
        return programId;
    }

	/**
	 * Uses getBankIconForLogoId, which maps IN_RBL_RIL to the rbl icon and has no IN_FAY case, so
	 * results can differ from getBankIcon for those two ids.
	 */
	public static int getNavIcon(Context context) {
		int bankIcon = R.drawable.bank_icon_only;

		String programId = BankLogoHelper.resolveProgramId(context);
		WibmoProgram wibmoProgram = UserSession.getProgramById(programId);
		if (wibmoProgram != null) {
			String logoId = wibmoProgram.getBankLogoId();
			bankIcon = getBankIconForLogoId(logoId);
		}
		
		return bankIcon;
	}

	/**
	 * A null pro means the program is resolved from the context; if that also gives none, the
	 * result is bank_icon_only.
	 */
	public static int getBankIcon(Context context , WibmoProgram pro) {
		WibmoProgram wibmoProgram = pro;
		int bankIcon = R.drawable.bank_icon_only;

		if (wibmoProgram == null) {
			String programId = BankLogoHelper.resolveProgramId(context);
			wibmoProgram = UserSession.getProgramById(programId);
		}
		if (wibmoProgram != null) {
			String logoId = wibmoProgram.getBankLogoId();
			if ("CA_COAST".equals(logoId)) {
				bankIcon = R.drawable.ca_coast_icon_only;
			} else if ("IN_HDFC".equals(logoId)) {
				bankIcon = R.drawable.in_hdfc_icon_only;
			} else if ("IN_RBL".equals(logoId)) {
				bankIcon = R.drawable.in_rbl_icon_only;
			} else if ("IN_RBL_RIL".equals(logoId)) {
				bankIcon = R.drawable.in_safepay_icon_only;
			} else if ("IN_IDBI".equals(logoId)) {
				bankIcon = R.drawable.in_idbi_icon_only;
			} else if ("IN_KOTAK".equals(logoId)) {
				bankIcon = R.drawable.in_kotak_icon_only;
			} else if ("IN_BOB".equals(logoId)) {
				bankIcon = R.drawable.in_bob_icon_only;
			} else if ("IN_FAY".equals(logoId)) {
				bankIcon = R.drawable.in_federal_icon_only;
			}
		}
		
		return bankIcon;
	}

    /**
     * Gives program_up for any program that is passed or resolved, whatever its logo id, and
     * bank_icon_only when no program is found; getHamIcon works the same way with program_ham.
     */
    public static int getUpIcon(Context context , WibmoProgram pro) {
        WibmoProgram wibmoProgram = pro;
        int bankIcon = R.drawable.bank_icon_only;

        if (wibmoProgram == null) {
            String programId = BankLogoHelper.resolveProgramId(context);
            wibmoProgram = UserSession.getProgramById(programId);
        }
        if (wibmoProgram != null) {
            String logoId = wibmoProgram.getBankLogoId();
            bankIcon = R.drawable.program_up;

        }

        return bankIcon;
    }

    public static int getHamIcon(Context context , WibmoProgram pro) {
        WibmoProgram wibmoProgram = pro;
        int bankIcon = R.drawable.bank_icon_only;

        if (wibmoProgram == null) {
            String programId = BankLogoHelper.resolveProgramId(context);
            wibmoProgram = UserSession.getProgramById(programId);
        }
        if (wibmoProgram != null) {
            String logoId = wibmoProgram.getBankLogoId();
            bankIcon = R.drawable.program_ham;

        }

        return bankIcon;
    }

	public static int getBankIconForLogoId(String logoId) {
		int bankIcon;
		
		// The literal is on the left of equals, so a null logoId falls through to bank_icon_only.
		if ("CA_COAST".equals(logoId)) {
			bankIcon = R.drawable.ca_coast_icon_only;
		} else if ("IN_HDFC".equals(logoId)) {
			bankIcon = R.drawable.in_hdfc_icon_only;
		} else if ("IN_RBL".equals(logoId)) {
			bankIcon = R.drawable.in_rbl_icon_only;
		} else if ("IN_RBL_RIL".equals(logoId)) {
            bankIcon = R.drawable.in_rbl_icon_only;
		} else if ("IN_IDBI".equals(logoId)) {
			bankIcon = R.drawable.in_idbi_icon_only;
		} else if ("IN_KOTAK".equals(logoId)) {
			bankIcon = R.drawable.in_kotak_icon_only;
		} else if ("IN_BOB".equals(logoId)) {
			bankIcon = R.drawable.in_bob_icon_only;
		} else {
			bankIcon = R.drawable.bank_icon_only;
		}		
		return bankIcon;
	}	

	public static void setFooterLogo(Context context, ImageView view, WibmoProgram pro) {
		// The id is resolved even when pro is given, but it is used only when pro is null.
		String programId = BankLogoHelper.resolveProgramId(context);

        WibmoProgram program = pro;

        if(program == null) {
            program = UserSession.getProgramById(programId);
        }
		// Nothing is set when the view is null or no program is found; an unrecognised logo id
		// shows pci_dss.
		if (view != null && program != null) {
			String logoId = program.getBankLogoId();
			if ("CA_COAST".equals(logoId)) {
				view.setImageResource(R.drawable.ca_coast_footer);
			} else if ("IN_HDFC".equals(logoId)) {
				view.setImageResource(R.drawable.in_hdfc_footer);
			} else if ("IN_RBL".equals(logoId)) {
				view.setImageResource(R.drawable.in_rbl_footer);
            } else if ("IN_RBL_RIL".equals(logoId)) {
                view.setImageResource(R.drawable.in_rbl_footer);
			}else if ("IN_IDBI".equals(logoId)) {
				view.setImageResource(R.drawable.in_idbi_footer);
			} else if ("IN_KOTAK".equals(logoId)) {
				view.setImageResource(R.drawable.in_kotak_footer);
			} else if ("IN_BOB".equals(logoId)) {
				view.setImageResource(R.drawable.in_bob_footer);
			} else if ("IN_FAY".equals(logoId)) {
				view.setImageResource(R.drawable.in_federal_footer);
			}else {
				new StringBuilder("unknown logoid ").append(program.getBankLogoId());
				view.setImageResource(R.drawable.pci_dss);
			}
		}
	}	



    /**
     * Always applies card_back when layout is not null.
     */
    public static void setCardBackground(Context context, RelativeLayout layout) {
        String programId = BankLogoHelper.resolveProgramId(context);

        WibmoProgram program = UserSession.getProgramById(programId);

        if (layout != null) {
            layout.setBackgroundResource(R.drawable.card_back);
        }
    }


    public static void loadCardBackground(Context context, RelativeLayout layout) {
        String programId = BankLogoHelper.resolveProgramId(context);

        WibmoProgram program = UserSession.getProgramById(programId);

        if (layout != null) {

            // The URL is derived by CoreHelper from the resolved program, which may be null.
            String cardBgUrl = CoreHelper.getCardBgUrl(context, program);

            // The first request shows card_bg_new while loading and on error.
            ImageSetterPojo imsPojo = new ImageSetterPojo();
            imsPojo.setAsBackground = true;
            imsPojo.placeholder = R.drawable.card_bg_new;
            imsPojo.errorResId = R.drawable.card_bg_new;
            imsPojo.usePlaceholder = true;
            imsPojo.view = layout;

            MyApplication.imageLoader.fetchImage(cardBgUrl, imsPojo);


            // The second request loads the same URL into the same layout without a placeholder or
            // error image.
            imsPojo = new ImageSetterPojo();
            imsPojo.setAsBackground = true;

            imsPojo.view = layout;

            MyApplication.imageLoader.fetchImage(cardBgUrl, imsPojo);
        }
    }

}
