// Compiles a visual workflow model into rule scripts: {"rules": [{"name", "type", "guard", "action", ...}]}.
// "type" is a rule constructor of the entity ("entity", Issue by default) that the API description offers the
// visual editor; "guard" is a condition on ctx, "action" the statements run on ctx; every other property of the rule
// (title, command, search, cron, requirements, ...) goes into the rule as it is.
self.VWECompiler = {
  compile: function (modelJson, apiDescriptionJson) {
    var model = JSON.parse(modelJson);
    var api = JSON.parse(apiDescriptionJson);
    var own = ['id', 'name', 'entity', 'type', 'guard', 'action'];
    var scripts = {};
    (model.rules || []).forEach(function (rule) {
      var entity = rule.entity || 'Issue';
      var type = rule.type || 'onChange';
      if (!rule.name) throw new Error('A rule of the model has no name');
      if (((api.types[entity] || {}).ruleTypes || []).indexOf(type) < 0) {
        throw new Error('Rule ' + rule.name + ': ' + entity + '.' + type + ' is not a rule the visual editor offers');
      }
      var properties = Object.keys(rule).filter(function (key) { return own.indexOf(key) < 0; })
        .map(function (key) { return '  ' + key + ': ' + JSON.stringify(rule[key]); });
      if (rule.guard) properties.push('  guard: function (ctx) {\n    return ' + rule.guard + ';\n  }');
      if (rule.action) properties.push('  action: function (ctx) {\n    ' + rule.action + '\n  }');
      scripts[rule.name] = "var entities = require('" + api.entitiesModule + "');\n" +
        "var workflow = require('" + api.workflowModule + "');\n\n" +
        'exports.rule = entities.' + entity + '.' + type + '({\n' + properties.join(',\n') + '\n});\n';
    });
    return scripts;
  }
};
