/*
 * A remote command that starts enrollment through RucEnrollmentManager each time it runs. It
 * always returns 4, whatever start does.
 */
package com.pririvia.bestdriver.app.enrollment;

import android.content.Context;

import com.pririvia.bestdriver.app.service.RucEnrollmentManager;
import com.pririvia.co.common.remote.RemoteCommand;

public class RucEnrollmentCommand extends RemoteCommand {

	public RucEnrollmentCommand(int id) {
		// Runs enrollment through RucEnrollmentManager on each execution. The command itself keeps
		// no state.
		super(id, 201);
	}

	@Override
	public int execute(Context context) {

		RucEnrollmentManager.start(context);

		return 4;
	}

}
