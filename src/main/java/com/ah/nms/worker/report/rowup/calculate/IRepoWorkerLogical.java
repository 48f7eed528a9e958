package com.ah.nms.worker.report.rowup.calculate;

import com.ah.common.schedule.GroupInfo;

/**
 * Contract for one rollup worker: doRowUp does the calculation and the other methods keep its
 * bookkeeping record; every boolean result means success when true.
 */
public interface IRepoWorkerLogical {

	/**
	 * 对已到时间的计算工作进行相应业务层次的处理。
	 * 
	 * @param groupInfo
	 *            指定了时间范围和计算层次的群的描述。
	 * @return 处理的结果 ，成功 = true。
	 */
	public abstract boolean doRowUp(GroupInfo groupInfo);

	/**
	 * 插入一个调和计算记录。
	 * 
	 * @param groupInfo
	 *            指定了时间范围和计算层次的群的描述。
	 * @return 处理的结果 ，成功 = true。
	 */
	public abstract boolean insertRowupRecords(GroupInfo groupInfo);

	/**
	 * 得到一个调和计算记录。
	 * 
	 * @param groupInfo
	 *            指定了时间范围和计算层次的群的描述。
	 * @return 找到的记录，没有则为 null。
	 */
	public abstract GroupInfo getRowupRecords(GroupInfo groupInfo);

	/**
	 * 更新一个调和计算记录。
	 * 
	 * @param groupInfo
	 *            指定了时间范围和计算层次的群的描述。
	 * @return 处理的结果 ，成功 = true。
	 */
	public abstract boolean updateRowupRecords(GroupInfo groupInfo);

	/**
	 * 
	 * 是否存在指定域的调和计算记录。
	 * @param domainID
	 *            域的ID。
	 * @return 存在 = true。
	 */

	public boolean existRowupRecords(long domainID);
}
