/*
 * Sends real requests through the app's network layer to the server run by the StandIn rule. The
 * shared callback stores whatever response arrives. awaitAnswer blocks through StandIn.waitFor
 * until a response is there, so each test reads it after the request's own thread has delivered
 * it. The cases cover a good login, a refused login, and a config request made after the server
 * was stopped.
 */
package com.pririvia.io.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pririvia.StandIn;
import com.pririvia.bestdriver.io.RucRequests;
import com.pririvia.bestdriver.io.light.RucLoginResponse;
import com.pririvia.io.network.light.LightRequest;
import com.pririvia.io.network.light.request.BaseResponse;
import com.pririvia.io.network.light.request.ConfigResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * An AtomicReference because the callback may run on another thread. It stays null until a
     * response arrives, and JUnit makes a new instance per test, so no answer carries over between
     * tests.
     */
    private final AtomicReference<BaseResponse> answer = new AtomicReference<BaseResponse>();
    private final LightRequest.ResponseCallback callback = new LightRequest.ResponseCallback() {
        @Override
        public void onResponse(BaseResponse response) {
            answer.set(response);
        }
    };

    private BaseResponse awaitAnswer() throws Exception {
        StandIn.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        return answer.get();
    }

    @Test
    public void loginRoundTripBringsTheDriversIdentity() throws Exception {
        RucRequests.sendLogin("5550100001", "1234", RuntimeEnvironment.getApplication(), callback);
        // The cast fails the test if the login delivers any other response type.
        RucLoginResponse response = (RucLoginResponse) awaitAnswer();
        assertEquals(1, response.getResultCode());
        assertEquals("0b6f3c52-6d1e-4c55-9a0e-1f4a7d2c0001", response.getDriverGuid());
        assertNull(response.getMessage());
    }

    @Test
    public void refusalReachesTheCallerWithItsMessage() throws Exception {
        RucRequests.sendLogin("5550100001", "9999", RuntimeEnvironment.getApplication(), callback);
        RucLoginResponse response = (RucLoginResponse) awaitAnswer();
        assertEquals(3, response.getResultCode());
        assertEquals("Wrong phone number or code", response.getMessage());
    }

    @Test
    public void unreachableServerIsANetworkFailure() throws Exception {
        int port = standIn.server.getPort();
        // With the server stopped the request cannot connect, so the answer comes from the failure
        // path: request type and result code are both expected to be 2, with no raw JSON kept.
        standIn.server.stop();
        NetworkRequests.requestConfig(5, 0, RuntimeEnvironment.getApplication(), callback);
        BaseResponse response = awaitAnswer();
        assertEquals(2, response.getRequestType());
        assertEquals(2, response.getResultCode());
        assertNull(((ConfigResponse) response).getRawJson());
    }
}
