package com.pririvia.bestdriver.app.enrollment;

import android.content.Context;

import com.pririvia.bestdriver.app.service.RucEnrollmentManager;
import com.pririvia.co.common.remote.RemoteCommand;

public class RucEnrollmentRequest2 extends RemoteCommand {

	public RucEnrollmentRequest2(int id) {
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
