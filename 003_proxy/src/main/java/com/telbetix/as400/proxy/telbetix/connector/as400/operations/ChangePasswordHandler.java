/*
 * Changes a user's password on the IBM i server named by the injected fixed credentials and
 * answers with an HTTP response. Before changing it, a separate connection from the producer reads
 * QPWDMINLEN and QPWDMAXLEN, and a new password outside that range is rejected. Exceptions from
 * checking or changing become a 500 response carrying the exception message, and the per-call
 * connection is disconnected in a finally block.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.RequestNotSupportedException;
import com.ibm.as400.access.SystemValue;
import com.telbetix.as400.proxy.model.FixedCredentials;
import com.telbetix.qylog.event.QylogEvent;
import com.telbetix.qylog.event.QylogEventType;

import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@QylogEvent
public class ChangePasswordHandler {

	/**
	 * Success body template; "OK" yields <Esito Stato="OK"/>.
	 */
	private String xmlOutcome = "<Esito Stato=\"%s\"/>";

	@Inject
	private AS400Producer as400Producer;

	@Inject
	private Instance<FixedCredentials> fixedCredentials;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ChangePasswordHandler.class);

	@QylogEventType("CHANGE_PASSWORD")
	public Response changePassword(String user, String oldPassword,
			String newPassword) {
		Response response = null;
		// Only the server name comes from the credentials; the user id is set from the request,
		// and no password is set before changePassword.
		AS400 as400 = new AS400(getFixedCredentials().get().getServer());
		try {
			// Checked first so an out-of-range password never reaches changePassword; the
			// RuntimeException it throws falls into the generic catch below.
			checkNewPasswordLength(newPassword);
			as400.setUserId(user);
			as400.changePassword(oldPassword, newPassword);
			response = Response.ok(String.format(xmlOutcome, "OK")).build();
		} catch (AS400SecurityException | IOException | PropertyVetoException e) {
			// The exception message becomes the HTTP reason phrase.
			response = Response.serverError().status(500, e.getMessage())
					.build();
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			response = Response.serverError().status(500, e.getMessage())
					.build();
			LOGGER.error(e.getMessage(), e);
		} finally {
			as400.disconnectAllServices();
		}
		return response;
	}

	private void checkNewPasswordLength(String newPassword) throws Exception {
		AS400 as400 = null;
		try {
			as400 = as400Producer.provide();
			SystemValue qpwdminlen = new SystemValue(as400, "QPWDMINLEN");
			SystemValue qpwdmaxlen = new SystemValue(as400, "QPWDMAXLEN");
			Integer minLength = 0;
			Integer maxLength = 0;
			try {
				minLength = Integer.valueOf(qpwdminlen.getValue().toString()
						.trim());
				maxLength = Integer.valueOf(qpwdmaxlen.getValue().toString()
						.trim());
			} catch (NumberFormatException | AS400SecurityException
					| ErrorCompletingRequestException | InterruptedException
					| IOException | ObjectDoesNotExistException
					| RequestNotSupportedException e) {
				throw e;
			}
			// Both bounds are inclusive: with min 6 and max 10, lengths 6 and 10 pass while 5 and
			// 11 throw.
			if (newPassword.length() < minLength || newPassword.length() > maxLength)
				throw new RuntimeException(String.format(
					"Password length must be greater than %d and lower than %d.",
					minLength, maxLength));
		} finally {
			// Runs even when reading a value fails; as400 is still null if provide() threw.
			as400Producer.close(as400);
		}
	}

	public Instance<FixedCredentials> getFixedCredentials() {
		return fixedCredentials;
	}

	public void setFixedCredentials(Instance<FixedCredentials> fixedCredentials) {
		this.fixedCredentials = fixedCredentials;
	}

}
