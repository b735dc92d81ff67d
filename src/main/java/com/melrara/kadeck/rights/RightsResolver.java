/*
 * Decides whether a collection of Right entries grants admin or audit access, a server action, or
 * an action on a topic of a given server. The outer resolver holds the collection and hands the
 * same collection to a server or topic resolver. Those map each right to an EvaluationResult or
 * null, keep the non-null ones and pick the single strongest by mode, then weight, then Allow over
 * Deny. When no right matches, the answer is false.
 */
package com.melrara.kadeck.rights;

import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.server.ServerConfig;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RightsResolver
{
	private final static Logger log = LogManager.getLogger(RightsResolver.class);

	private final Collection<Right> rights;

	private RightsResolver(Collection<Right> rights)
	{
		this.rights = rights;
	}

	public static RightsResolver resolve(Collection<Right> rights)
	{
		return new RightsResolver(rights);
	}

	public boolean isAdmin()
	{
		// True when any right's action equals Admin ignoring case; resource and effect are not
		// consulted, so a right with this action counts whatever its effect.
		return rights.stream().anyMatch(right -> right.getAction().equalsIgnoreCase("Admin"));
	}

	public boolean isAuditor()
	{
		return rights.stream().anyMatch(right -> right.getAction().equalsIgnoreCase("AuditlogAccess"));
	}

	public ServerRightsResolver server()
	{
		return new ServerRightsResolver(rights);
	}

	public TopicRightsResolver topics()
	{
		return new TopicRightsResolver(rights);
	}

	/**
	 * Score of one matching right: a higher mode means a more specific match, weight breaks ties
	 * between patterns by pattern length, and isAllowed records whether the effect was Allow.
	 */
	public static class EvaluationResult
	{
		public int mode;
		public int weight = 0;
		public boolean isAllowed;

		@Override
		public String toString()
		{
			return "EvaluationResult{" +
					"mode=" + mode +
					", weight=" + weight +
					", isAllowed=" + isAllowed +
					'}';
		}

		public EvaluationResult(int mode, int weight, boolean isAllowed)
		{
			this.mode = mode;
			this.weight = weight;
			this.isAllowed = isAllowed;
		}
	}


	public static class TopicRightsResolver
	{
		private final Collection<Right> topicRights;

		public TopicRightsResolver(Collection<Right> rights)
		{
			this.topicRights = rights;
		}

		public boolean canWrite(String topic, ServerConfig config)
		{
			return canDo(topic, config, "TopicAccessWrite");
		}

		public boolean canRead(String topic, ServerConfig config)
		{
			return canDo(topic, config, "TopicAccessRead");
		}

		public boolean canCreate(String topic, ServerConfig config)
		{
			return canDo(topic, config, "TopicAccessCreate");
		}

		public boolean canDelete(String topic, ServerConfig config)
		{
			return canDo(topic, config, "TopicAccessDelete");
		}

		public boolean canChangeCodec(String topic, ServerConfig config)
		{
			return canDo(topic, config, "TopicAccessChangeCodec");
		}

		public boolean canDo(String topic, ServerConfig config, String action)
		{
			// Topic resources are written as serverId:topic, so for server 7 and topic orders the
			// key compared below is 7:orders.
			String resource = config.getId() + ":" + topic;

			Optional<EvaluationResult> result = topicRights.stream()
					.map(right ->
					{
						if (right.getResource() == null || right.getEffect() == null)
							return null;
						// Rights whose resource begins neither with * nor with the server id are
						// dropped before any matching.
						if (!right.getResource().startsWith("*") && !right.getResource().startsWith(config.getId() + ""))
							return null;
						// Rights for the asked action score 6, 4 or 2 and TopicAccessAll rights
						// score 5, 3 or 1, so for the same kind of match the named action wins,
						// while an exact TopicAccessAll still beats a server-scoped pattern for
						// the named action.
						if (right.getAction().equalsIgnoreCase(action))
						{
							if (resource.equalsIgnoreCase(right.getResource())) // exact match
							{
								return new EvaluationResult(6, 0, right.getEffect().equalsIgnoreCase("Allow"));
							}
							// Each * becomes .* and the pattern must match the whole key; with key
							// 7:orders, right 7:ord* gives mode 4 with weight 7, right *:orders
							// gives mode 2 with weight 8, and the mode 4 result wins despite its
							// shorter pattern.
							if (right.getResource().startsWith(config.getId() + ":") && resource.matches(right.getResource().replace("*", ".*"))) // match of server id
							{
								return new EvaluationResult(4, right.getResource().length(), right.getEffect().equalsIgnoreCase("Allow"));
							}
							if (resource.matches(right.getResource().replace("*", ".*"))) // match only of topic
							{
								return new EvaluationResult(2, right.getResource().length(), right.getEffect().equalsIgnoreCase("Allow"));
							}
						} else if (right.getAction().equalsIgnoreCase("TopicAccessAll"))
						{
							if (resource.equalsIgnoreCase(right.getResource())) // exact match
							{
								return new EvaluationResult(5, 0, right.getEffect().equalsIgnoreCase("Allow"));
							}
							if (right.getResource().startsWith(config.getId() + ":") && resource.matches(right.getResource().replace("*", ".*"))) // match of server id
							{
								return new EvaluationResult(3, right.getResource().length(), right.getEffect().equalsIgnoreCase("Allow"));
							}
							if (resource.matches(right.getResource().replace("*", ".*"))) // match only of topic
							{
								return new EvaluationResult(1, right.getResource().length(), right.getEffect().equalsIgnoreCase("Allow"));
							}
						}
						return null;
					})
					.filter(Objects::nonNull)
					.min((maxEff1, maxEff2) ->
					{
						// The comparator is reversed, so min returns the largest mode, then the
						// longest pattern, then Allow over Deny when both still tie.
						int modeCmp = Integer.compare(maxEff2.mode, maxEff1.mode);
						if (modeCmp != 0)
							return modeCmp; // sort by precedence
						int weightCmp = Integer.compare(maxEff2.weight, maxEff1.weight);
						if (weightCmp != 0)
							return weightCmp; // sort by length (longer is better)
						int allowCmp = Boolean.compare(maxEff2.isAllowed, maxEff1.isAllowed);
						return allowCmp;    // sort by allow (true > false)
					});
			// No matching right means deny.
			return result.map(evaluationResult -> evaluationResult.isAllowed).orElse(false);
		}
	}


	public static class ServerRightsResolver
	{
		private final Collection<Right> rights;

		public ServerRightsResolver(Collection<Right> rights)
		{
			this.rights = rights;
		}

		public boolean canDo(ServerConfig config, String action)
		{
			// A server right applies when its resource equals the server id (mode 2) or is exactly
			// * (mode 1); patterns such as 7:* match neither case here.
			String resource = config.getId() + "";

			Optional<EvaluationResult> result = rights.stream()
					.map(right ->
					{
						if (right.getResource() == null || right.getEffect() == null)
							return null;
						if (!right.getResource().startsWith("*") && !right.getResource().startsWith(config.getId() + ""))
							return null;
						if (right.getAction().equalsIgnoreCase(action))
						{
							if (resource.equalsIgnoreCase(right.getResource())) // server id
							{
								return new EvaluationResult(2, 0, right.getEffect().equalsIgnoreCase("Allow"));
							}
							if (right.getResource().equalsIgnoreCase("*")) // wildcard for all servers
							{
								return new EvaluationResult(1, 0, right.getEffect().equalsIgnoreCase("Allow"));
							}
						}
						return null;
					})
					.filter(Objects::nonNull)
					.min((maxEff1, maxEff2) ->
					{
						// Weight is 0 for every result here, so only mode and then Allow over Deny
						// decide.
						int modeCmp = Integer.compare(maxEff2.mode, maxEff1.mode);
						if (modeCmp != 0)
							return modeCmp; // sort by precedence
						int allowCmp = Boolean.compare(maxEff2.isAllowed, maxEff1.isAllowed);
						return allowCmp;    // sort by allow (true > false)
					});
			return result.map(evaluationResult -> evaluationResult.isAllowed).orElse(false);
		}
	}
}
