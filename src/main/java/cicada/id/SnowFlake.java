/*
 * Generates Snowflake-style 64-bit ids from the millisecond clock and can prefix them with a
 * database and table number. getId and getIdWithDb lock one monitor and call generateId, which
 * packs milliseconds since twepoch, datacenter, worker and a per-millisecond sequence. Unless
 * dbMaxId is 0, getIdWithDb then prepends the three-digit prefix built by dbIdInfo. All ids and
 * shard limits come from Spring Environment properties, which the constructor reads and validates
 * once.
 */
package cicada.id;

import cicada.core.BeanFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SnowFlake {

	private final long twepoch = 1420041600000L;

	private final long workerIdBits = 5L;

	private final long datacenterIdBits = 5L;

	private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

	private final long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);

	private final long sequenceBits = 12L;

	private final long workerIdShift = sequenceBits;

	private final long datacenterIdShift = sequenceBits + workerIdBits;

	/**
	 * Bit layout from low to high is 12 sequence bits, 5 worker bits, 5 datacenter bits, and then
	 * time shifted left by 22.
	 */
	private final long timestampLeftShift = sequenceBits + workerIdBits + datacenterIdBits;

	/**
	 * 4095 allows up to 4096 ids per millisecond before generateId waits.
	 */
	private final long sequenceMask = -1L ^ (-1L << sequenceBits);

	private long workerId;

	private long datacenterId;

	private long sequence = 0L;

	private long lastTimestamp = -1L;

	/**
	 * dbMaxId is the number of logical databases (0 disables the prefix), tbMaxId is the highest
	 * table number, and dbMaxIdCurrent is the number of databases in use.
	 */
	private long dbMaxId;
	
	private long dbMaxIdCurrent;
	
	private long tbMaxId;
	
	private final byte[] lock = new byte[1];

	private SnowFlake() {

		Environment environment = BeanFactory.getBeanByType(Environment.class);

		String strDatacenterId = environment.getProperty("DatacenterId");
		String strWorkerId = environment.getProperty("WorkerId");
		String strdbMaxId = environment.getProperty("DbMaxId");
		String strdbMaxId_Current = environment.getProperty("DbMaxId.Current");
		String strtbMaxId = environment.getProperty("TbMaxId");

		if (strDatacenterId != null && !strDatacenterId.isEmpty()) {
			this.datacenterId = Long.valueOf(strDatacenterId);
		}

		if (strWorkerId != null && !strWorkerId.isEmpty()) {
			this.workerId = Long.valueOf(strWorkerId);
		}

		if (strdbMaxId != null && !strdbMaxId.isEmpty()) {
			this.dbMaxId = Long.valueOf(strdbMaxId);
		}

		if (strtbMaxId != null && !strtbMaxId.isEmpty()) {
			this.tbMaxId = Long.valueOf(strtbMaxId);
		}

		if (strdbMaxId_Current != null && !strdbMaxId_Current.isEmpty()) {
			this.dbMaxIdCurrent = Long.valueOf(strdbMaxId_Current);
		} else {
			// When unset, every logical database is treated as in use.
			this.dbMaxIdCurrent = this.dbMaxId;
		}

		if (workerId > maxWorkerId || workerId < 0) {
			throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
		}
		if (datacenterId > maxDatacenterId || datacenterId < 0) {
			throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
		}
		if (dbMaxId > 99 || dbMaxId < 0) {
			throw new IllegalArgumentException(String.format("dbMaxId  can't be greater than %d or less than 0", 99));
		}
		if (tbMaxId > 9 || tbMaxId < 0) {
			throw new IllegalArgumentException(String.format("tbMaxId  can't be greater than %d or less than 0", 9));
		}
		if (dbMaxIdCurrent > dbMaxId || dbMaxIdCurrent < 0) {
			throw new IllegalArgumentException(String.format("dbMaxIdCurrent can't be greater than %d or less than 0", dbMaxId));
		}
		// The multiple rule lets dbIdInfo fold evenly: with dbMaxId 10 and dbMaxIdCurrent 5,
		// logical 1 and 6 land on 1, logical 2 and 7 on 2, and so on.
		if (dbMaxId > dbMaxIdCurrent && dbMaxId % dbMaxIdCurrent != 0) {
			throw new IllegalArgumentException("dbMaxId % dbMaxIdCurrent must  == 0" );
		}
	}

	public String getIdWithDb() {

		synchronized (lock) {
			long id = generateId();
			// 0 turns sharding off and returns the raw id as text.
			if (dbMaxId == 0) {
				return String.valueOf(id);
			}
			String dbId = dbIdInfo(id);

			return String.format("%s%s", dbId, id);
		}
	}

	public String getId() {

		synchronized (lock) {

			return String.valueOf(generateId());
		}
	}


	private long generateId() {
		long timestamp = timeGen();

		// Rather than risk repeating earlier ids after the clock steps back, this throws.
		if (timestamp < lastTimestamp) {
			throw new RuntimeException(String.format("Clock moved backwards.  Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
		}

		if (lastTimestamp == timestamp) {

			// Wraps 4095 to 0, and a wrap means this millisecond is used up.
			sequence = (sequence + 1) & sequenceMask;

			if (sequence == 0) {
				// Busy-waits until the clock passes lastTimestamp, so the wrapped sequence 0 is
				// paired with a new millisecond.
				timestamp = tilNextMillis(lastTimestamp);
			}
		} else {
			sequence = 0L;
		}

		lastTimestamp = timestamp;

		// For example, 1 ms after twepoch with datacenter 1, worker 2 and sequence 3 gives 4194304
		// + 131072 + 8192 + 3 = 4333571.
		return ((timestamp - twepoch) << timestampLeftShift) | (datacenterId << datacenterIdShift) | (workerId << workerIdShift) | sequence;
	}

	private long tilNextMillis(long lastTimestamp) {
		long timestamp = timeGen();
		while (timestamp <= lastTimestamp) {
			timestamp = timeGen();
		}
		return timestamp;
	}

	private long timeGen() {
		return System.currentTimeMillis();
	}

	// Prefix of a two-digit database number followed by a one-digit table number, derived from the id.
	private String dbIdInfo(long id) {

		// The table comes from the remainder and the database from the quotient, so consecutive
		// ids spread across tables first. The result falls in 1..dbMaxId.
		long dbInfo = ((id / (tbMaxId + 1)) % dbMaxId) + 1;
		
		if (dbMaxId > dbMaxIdCurrent) {
			// Folds onto 1..dbMaxIdCurrent. For id 1274, tbMaxId 9, dbMaxId 10 and dbMaxIdCurrent
			// 5: 127 % 10 + 1 = 8, then (7 % 5) + 1 = 3.
			dbInfo = ((dbInfo - 1) % dbMaxIdCurrent) + 1;	
		}


		// The same id gives table 4, so the prefix is "034" and getIdWithDb returns "0341274".
		long tbInfo = (id % (tbMaxId + 1));
		String strDbInfo = String.valueOf(dbInfo);

		// Pads to a fixed two digits, since dbMaxId cannot exceed 99.
		if (strDbInfo.length() < 2) {
			strDbInfo = String.format("0%s", strDbInfo);
		}

		return String.format("%s%s", strDbInfo, tbInfo);
	}

}
