/*
 * Periodically synchronizes users and computers from one external user service into the
 * scheduler's stores. reset schedules run on a thread pool shared by every instance, first at once
 * and then every search-delay minutes. run fetches accounts and computers through the service's
 * client, and upserts those not claimed by another actively synchronizing service. It then marks
 * this service's missing entries DELETED and updates counts, timestamps and status. cancel stops
 * the schedule, and reset calls it first so each worker has at most one schedule at a time.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerState;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserServiceWorker implements Runnable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceWorker.class);
    /**
     * Static, so all workers share its two threads, and a long sync of one service can delay
     * others.
     */
    private static final ScheduledThreadPoolExecutor userServiceScheduledThreadPool = CollectionUtils.createScheduledThreadPoolExecutor(UserServiceWorker.class.getSimpleName(), 2);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    private final UserService userService;
    /**
     * Handle of the current periodic schedule; null until reset schedules one.
     */
    private ScheduledFuture<?> scheduledFuture;

    public UserServiceWorker(SchedulerApplication schedulerApplication, UserService userService) {
        this.schedulerApplication = schedulerApplication;
        this.userService = userService;
        // Calling reset here starts synchronizing as soon as the worker is built, when the
        // service's sync is active.
        this.reset();
    }

    @Override
    public void run() {
        try {
            UserServiceClient userServiceClient = schedulerApplication.getUsersResource().getUserServiceClient(userService.getId());
            // Collects ids of other services that already own a fetched id, across both users and
            // computers, to drive one warning at the end.
            Set<String> duplicatedUserServiceIds = new HashSet<>();

            // Managed services are left alone; this early return also skips the status and cache
            // updates at the end.
            if (userService.getUserServiceType() == UserServiceType.MANAGED) {
                return;
            }

            if (userService.getSynchronizeUsers() == Boolean.TRUE) {
                List<UserAccount> userAccounts = userServiceClient.getUserAccounts(userService);

                // A null list skips the user sync entirely, so nothing is marked deleted and
                // lastSynchronized is not touched.
                if (userAccounts != null) {
                    LOGGER.info("Authentication Service " + userService.getName() + " found " + userAccounts.size() + " users");
                    Set<String> userAccountIds = new HashSet<>();
                    Map<String, UserAccount> users = schedulerApplication.getUsersResource().getRefUsers();

                    for (UserAccount userAccount : userAccounts) {
                        boolean uniqueUser = true;
                        // An id already owned by a different service is skipped only if that
                        // service exists and is actively synchronizing; otherwise this service
                        // takes the account over.
                        if (users.containsKey(userAccount.getId())) {
                            UserAccount existingUserAccount = users.get(userAccount.getId());
                            if (!userService.getId().equals(existingUserAccount.getUserServiceId())) {
                                UserService duplicatedUserService = schedulerApplication.getUsersResource().getUserService(existingUserAccount.getUserServiceId());
                                if (duplicatedUserService != null && duplicatedUserService.isSynchronizeActive()) {
                                    duplicatedUserServiceIds.add(existingUserAccount.getUserServiceId());
                                    uniqueUser = false;
                                }
                            }
                        }

                        if (uniqueUser) {
                            if (!userService.getUserServiceType().equals(UserServiceType.MANAGED)) {
                                userAccount.setUserAccountState(UserAccountState.ACTIVE);
                                // Each kept account is first marked ACTIVE. This is an upsert:
                                // when updateUser returns 0, the account is inserted with addUser
                                // instead.
                                if (schedulerApplication.getSchedulerConfigurationDao().updateUser(userAccount) == 0) {
                                    schedulerApplication.getSchedulerConfigurationDao().addUser(userAccount);
                                }
                            }
                            userAccountIds.add(userAccount.getId());
                            // Puts the fetched account into the map from getRefUsers, so the
                            // deletion pass below sees it.
                            users.put(userAccount.getId(), userAccount);
                        }
                    }

                    // Accounts owned by this service that this fetch did not return are marked
                    // DELETED and saved. For example, owning a, b and c and fetching a and b marks
                    // c DELETED and sets the user count to 2. Accounts already DELETED are not
                    // written again.
                    for (UserAccount existingUserAccount : users.values()) {
                        if (userService.getId().equals(existingUserAccount.getUserServiceId())) {
                            if (!userAccountIds.contains(existingUserAccount.getId()) && existingUserAccount.getUserAccountState() != UserAccountState.DELETED) {
                                existingUserAccount.setUserAccountState(UserAccountState.DELETED);
                                schedulerApplication.getSchedulerConfigurationDao().updateUser(existingUserAccount);
                            }
                        }
                    }

                    LOGGER.info("Authentication Service " + userService.getName() + " found " + userAccountIds.size() + " unique users");
                    userService.setUserCount(userAccountIds.size());
                    userService.setLastSynchronized(DateTime.now(DateTimeZone.UTC).getMillis());
                }
            }

            if (userService.getSynchronizeComputers() == Boolean.TRUE) {
                List<ComputerModel> computerModels = userServiceClient.getComputerModels(userService);

                if (computerModels != null) {
                    LOGGER.info("Authentication Service " + userService.getName() + " found " + computerModels.size() + " computers");
                    Set<String> computerModelIds = new HashSet<>();
                    // Computers are read fresh from the DAO on each run. Collectors.toMap throws
                    // IllegalStateException on a duplicate id, which the outer catch turns into an
                    // error status.
                    Map<String, ComputerModel> existingComputerModels = schedulerApplication.getSchedulerConfigurationDao().getComputers().stream().collect(Collectors.toMap(ComputerModel::getId, c -> c));

                    for (ComputerModel computerModel : computerModels) {
                        boolean uniqueComputer = true;
                        // Same ownership rule as for users: skip the computer if another actively
                        // synchronizing service owns the id.
                        if (existingComputerModels.containsKey(computerModel.getId())) {
                            ComputerModel existingComputerModel = existingComputerModels.get(computerModel.getId());
                            if (!userService.getId().equals(existingComputerModel.getUserServiceId())) {
                                UserService duplicatedUserService = schedulerApplication.getUsersResource().getUserService(existingComputerModel.getUserServiceId());
                                if (duplicatedUserService != null && duplicatedUserService.isSynchronizeActive()) {
                                    duplicatedUserServiceIds.add(existingComputerModel.getUserServiceId());
                                    uniqueComputer = false;
                                }
                            }
                        }

                        if (uniqueComputer) {
                            if (schedulerApplication.getSchedulerConfigurationDao().updateComputer(computerModel) == 0) {
                                schedulerApplication.getSchedulerConfigurationDao().addComputer(computerModel);
                            }
                            computerModelIds.add(computerModel.getId());
                        }
                    }

                    // Mirror of the user deletion pass, using ComputerState.DELETED.
                    for (ComputerModel existingComputerModel : existingComputerModels.values()) {
                        if (userService.getId().equals(existingComputerModel.getUserServiceId())) {
                            if (!computerModelIds.contains(existingComputerModel.getId()) && existingComputerModel.getComputerState() != ComputerState.DELETED) {
                                existingComputerModel.setComputerState(ComputerState.DELETED);
                                schedulerApplication.getSchedulerConfigurationDao().updateComputer(existingComputerModel);
                            }
                        }
                    }

                    LOGGER.info("Authentication Service " + userService.getName() + " found " + computerModelIds.size() + " unique computers");
                    userService.setComputerCount(computerModelIds.size());
                    userService.setLastSynchronized(DateTime.now(DateTimeZone.UTC).getMillis());
                }
            }

            // Reached only after both syncs finish without an exception. An old ERROR or WARNING
            // is cleared, then a warning is set again if any id clashed with another service.
            Status status = userService.getStatus();
            if (status.getCode() == State.ERROR || status.getCode() == State.WARNING) {
                status.reset();
            }
            if (duplicatedUserServiceIds.size() > 0) {
                status.setWarningMessage(iu.getString("UserServiceWorker.SynchronizedByOtherAuthenticationServices"));
            }

            // Drops cached responses for the list of user service configurations and for this
            // service's own entry, so readers see the new counts and status.
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, userService.getId());

        } catch (Exception e) {
            LOGGER.error("Error in scheduled query for " + userService.getName(), e);
            userService.getStatus().setError(iu.getFormattedString("UsersResource.ScheduledQueryError", userService.getName(), e));
        }
    }

    /**
     * Cancels any current schedule. When sync is active, it schedules run at a fixed rate with no
     * initial delay; otherwise it clears the service status. With no search delay the period is
     * Integer.MAX_VALUE minutes, so in practice run fires once, immediately.
     */
    public void reset() {
        this.cancel();
        if (userService.isSynchronizeActive()) {
            LOGGER.info("Resetting " + userService.getName() + " scheduled user query");
            if (userService.getSearchDelay() != null) {
                scheduledFuture = userServiceScheduledThreadPool.scheduleAtFixedRate(this, 0, userService.getSearchDelay(), TimeUnit.MINUTES);
            } else {
                scheduledFuture = userServiceScheduledThreadPool.scheduleAtFixedRate(this, 0, Integer.MAX_VALUE, TimeUnit.MINUTES);
            }
        } else {
            userService.getStatus().reset();
        }
    }

    public void cancel() {
        if (scheduledFuture != null && !scheduledFuture.isDone()) {
            // Passing true interrupts a run already in progress.
            scheduledFuture.cancel(true);
        }
    }
}
