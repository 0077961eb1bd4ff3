// Stands in for the ExtJS library (can't be had: trial licence, needs its build tool); holds only the one call the window makes.
var Ext = (function () {
    var components = {};
    return {
        // Registers the config object by its id and returns it.
        create: function (className, config) {
            components[config.id] = config;
            return config;
        },
        getCmp: function (id) {
            return components[id];
        }
    };
})();
