package com.telbetix.as400.telbetix.connector;

import com.telbetix.as400.telbetix.connector.pool.ClearObjectPool;
import com.telbetix.as400.telbetix.connector.pool.ConnectionPoolDatasource;
import com.telbetix.as400.telbetix.connector.pool.ConnectionPoolException;
import com.telbetix.as400.telbetix.connector.pool.PooledConnection;
import com.telbetix.telbetix.connector.Connection;
import com.telbetix.telbetix.connector.ConnectionFactory;
import com.telbetix.telbetix.connector.TelbetixConnectionException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.LoggerFactory;

/**
 * Both pool factory and connection source: commons-pool calls create, validate and destroy on it,
 * and each pooled connection calls back through the listener methods.
 */
@ApplicationScoped
public class ConnectionFactoryImpl extends BasePooledObjectFactory<PooledConnection>
		implements ConnectionFactory, ConnectionEventListener {

	private static final long serialVersionUID = 1L;

	private final static int A_MINUTE_IN_MILLIS = 60000;

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ConnectionFactoryImpl.class);

	private ObjectPool<PooledConnection> objectPool;

	@Inject
	private Instance<Configuration> configurationInstance;

	private final int TIME_BETWEEN_EVICTION_RUNS_MILLIS = A_MINUTE_IN_MILLIS;

	private ConnectionValidator connectionValidator;

	private ConnectionPoolDatasource connectionPoolDatasource;

	/**
	 * Fired by a ClearObjectPool CDI event; clear() destroys idle connections only, so borrowed
	 * ones stay in use.
	 */
	public void clear(@Observes ClearObjectPool clearObjectPool) throws UnsupportedOperationException, Exception {
		getObjectPool().clear();
	}

	/**
	 * connectionClosed()
	 * If the connection was created using a connection pool then this
	 * method should be called by the Connection object just prior to
	 * its physical close in application code to notify the
	 * ConnectionPoolDatasource that the connection is no longer in use.
	 */
	@Override
	public void connectionClosed(ConnectionEvent event) {

		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		try {
			// Any pool failure is rethrown unchecked, so it reaches the code closing the
			// connection.
			getObjectPool().returnObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * connectionErrorOccurred()
	 * If the application using a connection experiences an error then
	 * this method should be called to notify the ConnectionPoolDatasource
	 * so that it can remove the connection from the pool.
	 */
	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		LOGGER.warn("Connection error occurred");
		
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		try {
			// Invalidating destroys the connection and frees its slot toward maxTotal.
			getObjectPool().invalidateObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public PooledConnection create() throws TelbetixConnectionException {
		PooledConnection pooledConnection = connectionPoolDatasource.getPooledConnection();
		// Without this registration, close and error events would never reach the pool, and
		// borrowed connections would never come back.
		pooledConnection.addConnectionEventListener(this);
		return pooledConnection;
	}

	/**
	 * Creates the connection pool with the given idle and total limits;
	 * idle connections are validated by the evictor every minute.
	 */
	private ObjectPool<PooledConnection> createGenericObjectPool(Integer minIdle, Integer maxIdle, Integer maxTotal) {
		GenericObjectPool<PooledConnection> op = new GenericObjectPool<PooledConnection>(this);
		/*
		 * The number of milliseconds to sleep between runs of the idle object
		 * evictor thread:
		 * - When positive, the idle object evictor thread starts, and
		 * - When non-positive, no idle object evictor thread will be run.
		 */
		op.setTimeBetweenEvictionRunsMillis(TIME_BETWEEN_EVICTION_RUNS_MILLIS);
		
		// Each evictor run checks idle connections with validateObject, and any that fail are
		// destroyed.
		op.setTestWhileIdle(true);		
		op.setMinIdle(minIdle);
		op.setMaxIdle(maxIdle);
		op.setMaxTotal(maxTotal);
		// A borrower blocks up to 60000 ms when all maxTotal connections are out.
		op.setMaxWaitMillis(TIME_BETWEEN_EVICTION_RUNS_MILLIS); // The maximum number of milliseconds that the pool will wait (when there are no available objects) for a connection to be returned before throwing an exception, or -1 to wait indefinitely.
		// A negative value tests ceil(idle / 1) connections per run, that is every idle connection
		// each minute.
		op.setNumTestsPerEvictionRun(-1);
		return op;
	}

	@Override
	public void destroyObject(PooledObject<PooledConnection> obj) {
		LOGGER.trace("Destroing connection...");
		PooledConnection pooledConnection = obj.getObject();
		pooledConnection.close();
	}

	@Override
	public Connection getConnection() throws ConnectionPoolException {
		LOGGER.debug("Num active: " + getObjectPool().getNumActive());
		LOGGER.debug("Num idle: " + getObjectPool().getNumIdle());
		Connection connection = null;
		try {
			// The borrowed PooledConnection is not returned here; it comes back only through
			// connectionClosed or connectionErrorOccurred.
			connection = getObjectPool().borrowObject().getConnection();
		} catch (Exception e) {
			throw new ConnectionPoolException(e);
		}
		return connection;
	}

	private ObjectPool<PooledConnection> getObjectPool() {
		return objectPool;
	}
	
	@PostConstruct
	public void init() {
		Configuration configuration = configurationInstance.get();
		// Defaults when the configuration leaves a limit null: 0 min idle, 8 max idle, 16 total.
		Integer minIdle = 0;
		if (null != configurationInstance.get().getMinIdle()) {
			minIdle = configurationInstance.get().getMinIdle();
		}
		Integer maxIdle = 8;
		if (null != configurationInstance.get().getMaxIdle()) {
			maxIdle = configurationInstance.get().getMaxIdle();
		}
		Integer maxTotal = 16;
		if (null != configurationInstance.get().getMaxTotal()) {
			maxTotal = configurationInstance.get().getMaxTotal();
		}

		// create() needs connectionPoolDatasource and validateObject needs connectionValidator;
		// the pool creates nothing on construction, and both are set below before any borrow or
		// evictor run.
		setObjectPool(createGenericObjectPool(minIdle, maxIdle, maxTotal));

		connectionPoolDatasource = new ConnectionPoolDatasource();
		connectionPoolDatasource.setServerName(configuration.getServerName());
		connectionPoolDatasource.setUser(configuration.getUserName());
		connectionPoolDatasource.setPassword(configuration.getPassword());
		connectionPoolDatasource.setEnv(configuration.getEnvironment());
		connectionPoolDatasource.setCCSID(configuration.getCCSID());
		connectionPoolDatasource.setSslStatus(configuration.getSslStatus());
		connectionPoolDatasource.setLogger(configuration.getLogger());
		
		connectionValidator = new ConnectionValidator();
	}

	private void setObjectPool(ObjectPool<PooledConnection> objectPool) {
		this.objectPool = objectPool;
	}

	@PreDestroy
	public void shutdown() {
		try {
			ObjectPool<PooledConnection> pool = getObjectPool();
			pool.clear();		// Remove all objects from the pool
			pool.close();		// Close the pool and free any resources associated with it
		} catch (Exception e) {
			// Failures are only printed, so container teardown carries on.
			e.printStackTrace();
		}

	}

	@Override
	public boolean validateObject(PooledObject<PooledConnection> obj) {
		LOGGER.info("Validating connection");

		// Runs a test fun with a 40 s limit; false makes the pool destroy this connection.
		return connectionValidator.test(obj.getObject().getConnection());
	}

	@Override
	public PooledObject<PooledConnection> wrap(PooledConnection obj) {
		return new DefaultPooledObject<PooledConnection>(obj);
	}

}
