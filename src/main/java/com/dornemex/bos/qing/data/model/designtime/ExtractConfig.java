/*
 * Holds the user list and the default policy code used when a data entity is extracted, and
 * converts both to and from an XML element. toXml writes only each user's id and the policy
 * number. fromXml reads the ids back as longs and rebuilds each user's display text through
 * getUserPairList, so names come from the user lookup rather than from the XML. getExtractUserIds,
 * findExtractUser and getValidExtractUsers all work from the same extractUsers field.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.common.exception.IntegratedRuntimeException;
import com.dornemex.bos.qing.common.xml.IXmlElement;
import com.dornemex.bos.qing.common.xml.XmlUtil;
import com.dornemex.bos.qing.data.exception.ModelParseException;
import com.dornemex.bos.qing.publish.model.ValueTextPair;
import com.dornemex.bos.qing.util.CollectionUtils;
import com.dornemex.bos.qing.util.IntegratedHelper;
import com.dornemex.bos.qing.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 存放数据实体抽取时的配置信息
 */
public class ExtractConfig {

    // 抽取用户列表
    private List<ValueTextPair> extractUsers;
    // 抽取策略，参考枚举类 ExtractPolicy
    private Integer defaultPolicy;

    public List<ValueTextPair> getExtractUsers() {
        return extractUsers;
    }

    public void setExtractUsers(List<ValueTextPair> extractUsers) {
        this.extractUsers = extractUsers;
    }

    public Integer getDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(Integer defaultPolicy) {
        this.defaultPolicy = defaultPolicy;
    }

    /**
     * A null field produces no child node, so a config with neither field set serializes as a bare
     * ExtractConfig element, while an empty user list still writes an empty ExtractUsers node.
     */
    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("ExtractConfig");
        if (extractUsers != null) {
            IXmlElement nodeExtractUsers = XmlUtil.createNode("ExtractUsers");
            for (ValueTextPair user : extractUsers) {
                IXmlElement nodeUser = XmlUtil.createNode("User");
                // Only the value is written; the text is dropped here and looked up again when the
                // XML is read.
                nodeUser.setAttribute("id", user.getValue());
                nodeExtractUsers.addChild(nodeUser);
            }
            xml.addChild(nodeExtractUsers);
        }
        if (defaultPolicy != null) {
            IXmlElement nodeDefaultPolicy = XmlUtil.createNode("DefaultPolicy");
            nodeDefaultPolicy.setAttribute("value", String.valueOf(defaultPolicy));
            xml.addChild(nodeDefaultPolicy);
        }
        return xml;
    }

    /**
     * A field whose node is absent keeps its current value rather than being reset. Every child of
     * ExtractUsers is read as a user, whatever its tag name.
     */
    public void fromXml(IXmlElement xml) throws ModelParseException {
        IXmlElement nodeExtractUsers = xml.getChild("ExtractUsers");
        if (nodeExtractUsers != null) {
            List<Long> userIds = new ArrayList<Long>(8);
            for (IXmlElement node : nodeExtractUsers.getChildren()) {
                String id = node.getAttribute("id");
                // A missing or non-numeric id makes Long.parseLong throw NumberFormatException,
                // which is not declared as ModelParseException.
                userIds.add(Long.parseLong(id));
            }
            this.extractUsers = getUserPairList(userIds);
        }
        IXmlElement nodeDefaultPolicy = xml.getChild("DefaultPolicy");
        if (nodeDefaultPolicy != null) {
            // A missing or non-numeric value attribute makes Integer.valueOf throw
            // NumberFormatException.
            defaultPolicy = Integer.valueOf(nodeDefaultPolicy.getAttribute("value"));
        }
    }

    /**
     * Scans in stored order and returns the first pair whose value equals userId, or null when no
     * pair matches or the list is null or empty.
     */
    public ValueTextPair findExtractUser(String userId) {
        if (CollectionUtils.isNotEmpty(extractUsers)) {
            for (ValueTextPair extractUser : extractUsers) {
                if (userId.equals(extractUser.getValue())) {
                    return extractUser;
                }
            }
        }
        return null;
    }

    public List<String> getExtractUserIds() {
        if (CollectionUtils.isNotEmpty(extractUsers)) {
            List<String> userIds = new ArrayList<String>(extractUsers.size());
            for (ValueTextPair extractUser : extractUsers) {
                userIds.add(extractUser.getValue());
            }
            return userIds;
        }
        // The empty list returned here is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * Keeps stored order, not lookup order: with stored ids "1", "2", "3" and a lookup result of
     * ["3", "1"], the result is users 1 then 3. A lookup failure is logged and yields the same
     * empty list as having no users.
     */
    public List<ValueTextPair> getValidExtractUsers() {
        List<String> userIds = getExtractUserIds();
        if (CollectionUtils.isNotEmpty(userIds)) {
            try {
                List<String> validUserIds = IntegratedHelper.getValidUserIds(userIds);
                List<ValueTextPair> validUsers = new ArrayList<ValueTextPair>(validUserIds.size());
                for (ValueTextPair user : extractUsers) {
                    if (validUserIds.contains(user.getValue())) {
                        validUsers.add(user);
                    }
                }
                return validUsers;
            } catch (IntegratedRuntimeException e) {
                LogUtil.error("get valid user error", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Output keeps input order, and only ids present in the lookup result are included. If the
     * lookup fails, the failure is logged and every id is kept, with the id as its text.
     */
    private List<ValueTextPair> getUserPairList(List<Long> userIds) {
        List<ValueTextPair> users = new ArrayList<ValueTextPair>(userIds.size());
        try {
            Map<String, Map<String, Object>> userAndName = IntegratedHelper.getUserAndName(userIds);
            for (Long userId : userIds) {
                // Lookup keys are the decimal strings of the ids; with ids 5 and 7 and only "7"
                // returned, a single pair is built.
                Map<String, Object> nameMap = userAndName.get(String.valueOf(userId));
                if (nameMap != null) {
                    ValueTextPair userPair = new ValueTextPair();
                    userPair.setValue(String.valueOf(userId));
                    // A name map without a "name" entry gives the text "null".
                    userPair.setText(String.valueOf(nameMap.get("name")));
                    users.add(userPair);
                }
            }
        } catch (IntegratedRuntimeException e) {
            LogUtil.error("get user and name error", e);
            // Drops any pairs added before the exception so that no id appears twice in the
            // fallback list.
            users.clear();
            for (Long userId : userIds) {
                ValueTextPair userPair = new ValueTextPair();
                userPair.setValue(String.valueOf(userId));
                userPair.setText(String.valueOf(userId));
                users.add(userPair);
            }
        }
        return users;
    }
}
