/*
 * Contract for multidimensional cube access. It offers a folder tree of cubes, name and metadata
 * lookup by cube id, and member listing for a dimension level. query returns rows as String-keyed
 * Member maps through an ICellIterator. getCubeName is the only method declaring no checked
 * exception.
 */
package com.dornemex.bos.qing.data.domain.source.mdd;

import com.dornemex.bos.qing.data.exception.mdd.AbstractMDDException;
import com.dornemex.bos.qing.data.model.runtime.mdd.AbstractFilter;
import com.dornemex.bos.qing.data.model.runtime.mdd.Cube;
import com.dornemex.bos.qing.data.model.runtime.mdd.Member;
import com.dornemex.bos.qing.data.model.vo.FolderNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IMDDService {
    public FolderNode getCubes() throws AbstractMDDException;

    public String getCubeName(String cubeId);

    public Cube getCubeMeta(String cubeId) throws AbstractMDDException;

    public List<Member> getMembers(String cubeId, String dimensionName, String hierarchyName, String levelName, String nextLevelName, Set<Member.TreeOp> treeOps) throws AbstractMDDException;

    public ICellIterator<Map<String, Member>> query(String cubeId, Set<String> fieldNames, Set<AbstractFilter> filters, boolean withAllMembers) throws AbstractMDDException;

}
